package com.esri.arcgis.portal.impl;

import com.esri.arcgis.portal.util.PathFinder;
import com.esri.arcgis.portal.util.XMLUtil;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Base of the node agent's managers: reads the lists of the configuration folder that name the classes to load.
 */
public class Manager
{
  public static int flowFlag = 0;
  public static int mode = 0;

  /**
   * Reads a list of the configuration folder, an XML file whose root holds one element a class:
   * {@code <plugin class="..."><property name="..." value="..."/></plugin>}.
   * @return the class names, in the list's order, each with its properties; null if there is no such list
   */
  protected Map<String, Map<String, String>> load(String listName) throws Exception
  {
    // A name that is not a regular file in the configuration folder gives null rather than an
    // error. For example, "" resolves to the folder itself.
    File list = new File(PathFinder.getConfigDir(), listName);
    if (!list.isFile())
      return null;
    Map<String, Map<String, String>> classes = new LinkedHashMap<String, Map<String, String>>();
    // Only children of the root that carry a class attribute count. The root's own element name is
    // never checked.
    NodeList entries = (NodeList) XMLUtil.runXPathQuery("/*/*[@class]", XMLUtil.openXMLDocument(list.getPath()), XPathConstants.NODESET);
    for (int i = 0; i < entries.getLength(); i++)
    {
      Element entry = (Element) entries.item(i);
      // getElementsByTagName finds property elements at any depth below the entry. When a name
      // repeats, its last value wins.
      Map<String, String> properties = new HashMap<String, String>();
      NodeList propertyElements = entry.getElementsByTagName("property");
      for (int j = 0; j < propertyElements.getLength(); j++)
      {
        Element property = (Element) propertyElements.item(j);
        properties.put(property.getAttribute("name"), property.getAttribute("value"));
      }
      // A class listed twice keeps the position of its first entry and the properties of its last,
      // because a LinkedHashMap keeps the original insertion position on put.
      classes.put(entry.getAttribute("class"), properties);
    }
    return classes;
  }
}
