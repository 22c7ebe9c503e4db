/*
 * Builds a DOM tree with a stack of open elements: each new element is appended to the element on
 * top, and pushNew also makes it the parent for later additions until pop.
 */
package com.brivorix.file;

import java.util.Stack;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class NodeTree
{
   Stack<Element> mNodes;

   NodeTree(Element root)
   {
      mNodes = new Stack<Element>();
      mNodes.push(root);
   }

   public Element pushNew(String name, Document doc)
   {
      return addElement(name, null, true, doc);
   }

   public Element addLeafNode(String name, Document doc)
   {
      return addElement(name, null, false, doc);
   }

   private Element addElement(String name, String value, boolean push, Document doc)
   {
      Element elem = doc.createElement(name);
      if(value != null)
         elem.setTextContent(value);
      mNodes.lastElement().appendChild(elem);
      if(push == true)
         mNodes.push(elem);
      return elem;
   }

   /**
    * Popping the root empties the stack, after which any add throws from lastElement.
    */
   public Element pop()
   {
      return mNodes.pop();
   }
}
