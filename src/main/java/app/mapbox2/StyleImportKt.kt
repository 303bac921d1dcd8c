/*
 * Adds no style import: it only logs a warning and changes nothing.
 */
package app.mapbox2

import app.bitmap.Logger
import com.mapbox.bindgen.Value
import com.mapbox.maps.Style

fun Style?.addStyleImport(id: String, config: HashMap<String, Value>) {
  Logger.warn(
    "RNBMXStyleImport",
    "Style imports only supported on mapbox v11"
  );
}
