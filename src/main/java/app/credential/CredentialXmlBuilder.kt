/*
 * Turns a stored user name and password into XML request bodies for the switch XML generator: one
 * edits the password, the other sets an admin user. Both read the two values from the given
 * CredentialStore first and return null if either is missing, so the caller must have saved both
 * beforehand.
 */
package app.credential

import com.beltaro.dal.deviceDriver.codec.xml.SwitchTeslaXmlPostGenerator
import com.beltaro.dal.deviceDriver.codec.xml.SwitchTeslaXmlPostGenerator.Action
import com.beltaro.dal.deviceDriver.codec.xml.SwitchTeslaXmlPostGenerator.SectionField
import com.beltaro.dal.deviceDriver.codec.xml.SwitchTeslaXmlPostGenerator.TagField

object CredentialXmlBuilder {

  /**
   * The type strings are the XML tag names written for each field.
   */
  enum class XmlFieldName(val type: String) {
    UserName("userName"),
    Password("password"),
    OldPassword("oldPassword"),
    NewPassword("newPassword"),
    NewPasswordConfirmation("newPasswordConfirmation"),
    AccessLevel("accessLevel"),
    AccessMode("accessMode")
  }

  /**
   * The stored password is taken as the new password and written twice, as the new value and as
   * the confirmation, while oldPassword comes from the caller. The store must therefore already
   * hold the new password.
   */
  fun createUpdatePasswordXml(store: CredentialStore, oldPassword: String): String? {
    val username = store.getCredential(CredentialOption.UserName)
    val password = store.getCredential(CredentialOption.Password)
    if (username == null || password == null) {
      return null
    }
    return SwitchTeslaXmlPostGenerator.generateXmlParamsWithTags(
      section = SectionField(
        sectionName = "UpdatePassword",
        action = Action.Edit
      ),
      withTags = listOf(
        TagField(XmlFieldName.UserName.type, username),
        TagField(XmlFieldName.OldPassword.type, oldPassword),
        TagField(XmlFieldName.NewPassword.type, password),
        TagField(XmlFieldName.NewPasswordConfirmation.type, password),
      )
    )
  }

  /**
   * The caller's action is passed through unchanged as the action of the AdminUserSetting section.
   */
  fun createAdminUserXml(store: CredentialStore, action: Action): String? {
    val username = store.getCredential(CredentialOption.UserName)
    val password = store.getCredential(CredentialOption.Password)
    if (username == null || password == null) {
      return null
    }
    // The list holds a single AdminUserEntry. Kotlin reads "$$password" as a literal dollar sign
    // followed by the password, so a stored "abc" is sent as "$abc".
    return SwitchTeslaXmlPostGenerator.generateXmlParamsWithEntrys(
      section = SectionField(
        sectionName = "AdminUserSetting",
        action = action
      ),
      withListName = "AdminUserList",
      withEntrys = SwitchTeslaXmlPostGenerator.generateEntrys(
        entryName = "AdminUserEntry",
        tagsList = mutableListOf(
          listOf(
            TagField(XmlFieldName.UserName.type, username),
            TagField(XmlFieldName.Password.type, "$$password"),
            TagField(XmlFieldName.AccessLevel.type, "15"),
            TagField(XmlFieldName.AccessMode.type, "1"),
          )
        )
      )
    )
  }

}
