/*
 * Wraps an XMLJS instance that holds an XML response, copying its request status into public
 * fields and forwarding each element query to it unchanged. The status fields are filled only by
 * createWithXml, so a parser built with just the constructor keeps false and null there. Each
 * query takes a list of node names as a path and returns the string XMLJS builds, passing on its
 * parse exceptions.
 */
package com.beltaro.common.utility.executor;

import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class XMLJSParser
{
    private static final  String TAG = "XMLJSParser";
    private XMLJS xmlJS;
    /**
     * These public flags and strings stay at their defaults until createWithXml runs.
     */
    public boolean isRequestWellDone = false;
    public boolean isBadXML = false;
    public boolean isInvalidToken = false;
    public String statusString;
    public String statusCode;

    public XMLJSParser (String dataXMLString) {
        xmlJS = new XMLJS(dataXMLString);
    }

    /**
     * Runs after each reload so that all five fields describe the latest XML rather than an
     * earlier one.
     */
    private void processStatusXML() {
        isRequestWellDone = xmlJS.isRequestWellDone();
        isBadXML = xmlJS.isBadXML();
        isInvalidToken = xmlJS.isInvalidToken();
        statusString = xmlJS.getStatusString();
        statusCode = xmlJS.getStatusCode();
    }

    /**
     * It reloads the existing XMLJS instead of creating a new one and returns this, so new
     * XMLJSParser(s).createWithXml(s) yields a parser with its status filled in.
     */
    public XMLJSParser createWithXml (String dataXMLString) {
        xmlJS.createWithXml(dataXMLString);
        processStatusXML();

        return this;
    }


    public String getElementFlatDictionary(List<String> nodesArray) throws XmlPullParserException, IOException {
        return xmlJS.getElementFlatDictionary(nodesArray);
    }


    public String getElementFlatDictionaryArray(List<String> nodesArray) throws XmlPullParserException, IOException {
        return xmlJS.getElementFlatDictionaryArray(nodesArray);
    }

    public String getElementMultiArrayFlatDicArray(List<String> nodesArray) throws XmlPullParserException, IOException {
        String xmlJSArray = xmlJS.getElementMultiArrayFlatDicArray(nodesArray);
        return xmlJSArray;
    }

    public String getElementValue(List<String> nodesArray) {
        return xmlJS.getElementValue(nodesArray);
    }

    /**
     * The first list holds the accepted values used for filtering, and the second is the node
     * path.
     */
    public String getFilteredElementFlatDictionaryArray(List<String> in_validValuesArray, List<String> nodesArray) throws XmlPullParserException, IOException {
        return xmlJS.getFilteredElementFlatDictionaryArray(in_validValuesArray, nodesArray);
    }

    public String getFilteredElementMultiArrayFlatDicArray(List<String> in_validValuesArray, List<String> nodesArray) throws XmlPullParserException, IOException {
        return xmlJS.getFilteredElementMultiArrayFlatDicArray(in_validValuesArray, nodesArray);
    }
}
