/*
 * Builds an XML export of a casebook and writes it to a file. createDocument assembles a DOM with
 * a CASE root holding a Metadata block, a FormGroupList in which each form sits under its group's
 * FormList, and an empty attachmentList placeholder. The serializer then writes that tree by hand.
 * When it reaches the attachmentList element, it builds one attachment subtree per attachment form
 * on the spot, optionally with base64 image bytes, and writes it inline. writeElements walks a
 * form's JSON and turns node-open, node-close and inject markers and field objects into elements
 * through a NodeTree cursor. The static embedImages flag is set by the constructor and read during
 * serialization.
 */
package com.brivorix.file;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.brivorix.R;
import com.brivorix.BrivorixApplication;
import com.brivorix.Constants;
import com.brivorix.Utilities;
import com.brivorix.formengine.FieldTypes;
import com.brivorix.jsonwrappers.AttachmentForm;
import com.brivorix.jsonwrappers.Casebook;
import com.brivorix.jsonwrappers.DigitalEvidence;
import com.brivorix.jsonwrappers.Form;
import com.brivorix.jsonwrappers.Formset;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.migcomponents.migbase64.Base64;

public class XmlFileExportUtils {
    private static final String TAG = XmlFileExportUtils.class.getSimpleName();

    /**
     * Static and shared by every instance, so the value from the most recent constructor applies
     * to all exports; it is true until a constructor overwrites it.
     */
    private static boolean embedImages = true;

    /**
     * The same name marks the placeholder in createDocument and is matched by the serializer to
     * trigger attachment output, so both uses must stay in step.
     */
    private static final String attachmentListElement = "attachmentList";
    private static final String metaDataTag = "Metadata";

    /**
     * Read only by getDataDir.
     */
    Context mContext;

    public XmlFileExportUtils() {
        try {
            // If the resource lookup throws, the exception is logged and embedImages keeps its
            // previous value.
            embedImages = BrivorixApplication.getInstance().getApplicationContext().getResources().getBoolean(R.bool.xml_embed_images);
        } catch (Exception e) {
            Log.e(TAG, "Unable to retrieve options resource", e);
        }
    }

    protected class Attachment {
        public String guid;
        public String type;
        public String filename;
        public String format;
    }

    /**
     * The target file is overwritten; the output stream is opened and closed by the File overload
     * of writeStringFromNode.
     */
    public void exportCasebook(File file, Casebook casebook) throws DOMException, IOException {
        Document doc = createDocument(casebook);
        writeStringFromNode(doc, file, casebook);
    }

    /**
     * Returns null when no DocumentBuilder can be configured; otherwise returns a complete tree
     * except for attachment content, which is produced only while writing.
     */
    private Document createDocument(Casebook casebook) {

        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder;
        try {
            docBuilder = docFactory.newDocumentBuilder();

            // root elements
            Document doc = docBuilder.newDocument();

            Element caseElement = doc.createElement("CASE");
            // The namespace declaration is stored as an ordinary attribute, and
            // getAttributesFromNode writes it out verbatim on the root tag.
            caseElement.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            caseElement.setAttribute("editorversion", casebook.getEditorVersion());

            doc.appendChild(caseElement);

            Formset formset = casebook.getFormset();

            String formsetname = formset.getFormsetName();
            // A missing name becomes empty element text, while a missing version falls back to
            // "1", so both metadata elements are always written.
            if (formsetname == null) {
                Log.e(TAG, "Formset does not have a formset name.");
                formsetname = "";
            }

            String formsetVersion = formset.getFormsetVersion();
            if (formsetVersion == null) {
                Log.e(TAG, "Formset does not have a formset version.");
                formsetVersion = "1";
            }

            // METADATA **********
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            // The same formatter is used twice: first in the device's default zone, then after
            // switching it to UTC, giving local and GMT forms of the creation time.
            String createdModifiedTimestampLocal = sdf.format(new Date());

            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            String createdModifiedTimestampGmt = sdf.format(new Date());

            // A null value leaves the element without a text node, so it only serves as a parent
            // for the entries below.
            Element metaDataNode = createAndAddChild(caseElement, metaDataTag, null, null, null, doc);

            // CaseName is the last path component of the casebook's directory.
            createAndAddChild(metaDataNode, "CaseName", FileUtils.getFileNameFromFilePath(casebook.getAtmDir()), null, null, doc);
            createAndAddChild(metaDataNode, "CasebookGuid", casebook.getGuid(), null, null, doc);
            createAndAddChild(metaDataNode, "CreatedByProduct", "ATTACMOBILE", null, null, doc);
            createAndAddChild(metaDataNode, "CreatedByVersion", "1.0", null, null, doc);
            createAndAddChild(metaDataNode, "FormsetName", formsetname, null, null, doc);
            createAndAddChild(metaDataNode, "FormsetVersion", formsetVersion, null, null, doc);
            createAndAddChild(metaDataNode, "CreatedTimestampLocal", createdModifiedTimestampLocal, null, null, doc);
            createAndAddChild(metaDataNode, "CreatedTimestampGmt", createdModifiedTimestampGmt, null, null, doc);
            // METADATA END ***************

            Element attachmentListNode = doc.createElement(attachmentListElement);

            // formGroupListElements records the group elements created so far, in creation order,
            // so later forms in the same group can reuse one.
            Element formGroupListNode = createAndAddChild(caseElement, "FormGroupList", null, null, null, doc);
            ArrayList<Element> formGroupListElements = new ArrayList<Element>();

            // Counts how often each form name has occurred, giving a 1-based occurrence index; for
            // forms A, B, A the indexes are 1, 1, 2. The index reaches writeElements, where it
            // replaces %form_index%.
            HashMap<String, Integer> elementDupe = new HashMap<String, Integer>();

            int numForms = casebook.getFormSize();
            for (int m = 0; m < numForms; m++) {
                Form form = casebook.getForm(m);
                int attachmentNumber = 1;
                if (elementDupe.containsKey(form.getName())) {
                    attachmentNumber = elementDupe.get(form.getName()) + 1;
                }
                // The count is updated before the group and form keys are checked, so forms
                // skipped below still advance the index for their name.
                elementDupe.put(form.getName(), attachmentNumber);

                // Forms that lack either of these top-level keys produce no XML at all.
                String groupName = form.getTopLevelElement("xml_formgroup_name");
                String formName = form.getTopLevelElement("xml_form_name");

                if (formName != null && groupName != null) {
                    boolean useFormList = false;
                    Element formListElement = null;
                    Element anElement = null;

                    // Scans existing groups with the same name. A group whose FormList already
                    // holds an element named like this form is passed over and the scan continues.
                    // Trace: forms (G,F), (G,F2), (G,F) create G/FormList/F, then add F2 to that
                    // FormList, then find F already there, so a second G group element is created.
                    int size = formGroupListElements.size();
                    for (int i = 0; i < size; i++) {
                        Element e = formGroupListElements.get(i);
                        if (e.getNodeName().equals(groupName)) {
                            // getElementsByTagName matches descendants at any depth, not only
                            // direct children, so a nested element with the form's name also
                            // counts as present.
                            NodeList nodeList = e.getElementsByTagName("FormList");
                            if (nodeList != null) {
                                if (nodeList.getLength() > 0) {
                                    Element formList = (Element) nodeList.item(0);
                                    NodeList formNodes = formList.getElementsByTagName(formName);
                                    if (formNodes != null) {
                                        if (formNodes.getLength() > 0) {
                                            // Turns out this forms name already exists
                                            continue;
                                        }
                                    }
                                    useFormList = true;
                                    anElement = e;
                                    break;
                                }
                            }
                        } else {
                            // A successful match breaks out of the loop, so this branch only ever
                            // resets a value that is still false.
                            useFormList = false;
                        }
                    }
                    if (useFormList) {
                        formListElement = (Element) anElement.getElementsByTagName("FormList").item(0);
                    }

                    // Reached when no group matched or every matching group already contains this
                    // form name; a fresh group element with its own FormList is appended.
                    if (formListElement == null) {
                        Element formGroupElement = createAndAddChild(formGroupListNode, groupName, null, null, null, doc);
                        formGroupListElements.add(formGroupElement);
                        formListElement = createAndAddChild(formGroupElement, "FormList", null, null, null, doc);
                    }
                    // The cursor starts at the FormList and is seeded with the form-name and
                    // AllForm levels before the form's JSON is walked.
                    NodeTree tree = new NodeTree(formListElement);
                    tree.pushNew(form.getTopLevelElement("xml_form_name"), doc);
                    tree.pushNew("AllForm", doc);
                    writeElements(doc, tree, form, attachmentNumber, casebook);
                }
            } // Form iteration


            // Appended after the FormGroupList and still empty, so in the output all attachment
            // entries follow the form groups; their content is generated by the serializer.
            caseElement.appendChild(attachmentListNode);

            return doc;
        } catch (ParserConfigurationException e) {
            Log.w(TAG, e);
        }
        return null;
    }

    /**
     * Replaces the five special characters with numeric character references. The ampersand goes
     * first so that the ampersands introduced by later replacements are not escaped again; "a<b"
     * becomes "a&#060;b". Null passes through unchanged.
     */
    private String makeEscapeString(String chars) {
        if (chars == null) {
            return null;
        }
        chars = chars.replaceAll("&", "&#038;");
        chars = chars.replaceAll("\'", "&#039;");
        chars = chars.replaceAll("\"", "&#034;");
        chars = chars.replaceAll("<", "&#060;");
        chars = chars.replaceAll(">", "&#062;");
        return chars;
    }

    /**
     * Without a value the element gets no text node, and the attribute is set only when attrName
     * is non-null; the new element is appended to root and returned for further nesting.
     */
    private Element createAndAddChild(Element root, String nodeName, String value, String attrName, String attrValue, Document doc) {
        Element newElement = doc.createElement(nodeName);
        if (attrName != null) {
            newElement.setAttribute(attrName, attrValue);
        }
        if (value != null) {
            newElement.setTextContent(value);
        }
        root.appendChild(newElement);
        return newElement;
    }

    /**
     * The stream is closed in the finally block even if writing fails. A JSONException is logged
     * and swallowed, so the file keeps whatever was written before it.
     */
    public void writeStringFromNode(Node node, File file, Casebook casebook) throws DOMException, IOException {
        FileOutputStream writer = new FileOutputStream(file);
        try {
            writeStringFromNode(writer, node, casebook);
        } catch (JSONException e) {
            Log.w(TAG, e);
        } finally {
            writer.close();
        }
    }

    /**
     * Recursive serializer. A text node writes its encoded value and returns. An element writes
     * its open tag, then its children, then its close tag. The document node writes only the XML
     * declaration and then its children, with no tag of its own.
     */
    private void writeStringFromNode(FileOutputStream writer, Node node, Casebook casebook) throws DOMException, IOException, JSONException {
        if (node.getNodeType() == Node.TEXT_NODE) {
            String value = encodeText(node.getNodeValue());
            writer.write(value.getBytes());
            writer.flush();
            return;

        } else if (node.getNodeType() != Node.DOCUMENT_NODE) {
            StringBuffer attributes = getAttributesFromNode(node);
            String nodeName = node.getNodeName();
            String attribs = attributes.toString();
            attribs = attribs.trim();
            // getAttributesFromNode returns a leading space and a trailing space after each pair;
            // trimming and then re-adding one space gives either "" or, for example, ` a="1"`
            // before the closing bracket.
            attribs = attribs.length() > 0 ? " " + attribs : attribs;
            String openElement = "<" + nodeName + attribs + ">";
            writer.write(openElement.getBytes());

            // The placeholder has no DOM children, so everything inside attachmentList in the file
            // is generated here, between its open tag and its close tag.
            if (nodeName.equals(attachmentListElement)) {
                writer.flush();

                DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder docBuilder = null;
                try {
                    docBuilder = docFactory.newDocumentBuilder();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // attachmentNumber follows each attachment form's position in the list, counting
                // forms without an attachment too. For forms [with, none, with] the two written
                // attachments get 1 and 3.
                int attachmentNumber = 1;
                for (final AttachmentForm form : casebook.getAttachmentForms()) {
                    final DigitalEvidence attachment = form.getAttachment();
                    if (attachment == null) {
                        // No diagram associated with this form
                        attachmentNumber++;
                        continue;
                    }

                    // An attachment with a blank guid writes nothing, but the counter still
                    // advances at the end of the loop.
                    if (attachment.getGuid().trim().length() > 0) {
                        try {
                            String filename = attachment.getData();
                            Document document = docBuilder.newDocument();

                            Element rootElement = document.createElement("attachment");
                            rootElement.setAttribute("guid", form.getGuid());
                            // The filename attribute is the last path component of the
                            // attachment's data path with ".jpg" appended.
                            rootElement.setAttribute("filename", FileUtils.getFileNameFromFilePath(filename) + ".jpg");

                            Element imageChildElement = document.createElement("image");
                            Element bitsElement = document.createElement("bits");

                            String format = "jpg";

                            if (embedImages) {
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // inJustDecodeBounds reads only the image header. A positive
                                // outWidth shows the file decodes as an image without allocating
                                // pixels, and outMimeType picks png over the jpg default.
                                options.inJustDecodeBounds = true;
                                BitmapFactory.decodeFile(filename, options);
                                // Only decodable images are embedded; otherwise the bits element stays empty
                                if (options.outWidth > 0) {
                                    String mimeType = options.outMimeType;
                                    if (mimeType.contains("png")) {
                                        format = "png";
                                    }

                                    File imgFile = new File(filename);

                                    // The whole file is read into an array sized by its length and
                                    // base64-encoded; the false argument requests output without
                                    // line separators.
                                    byte[] bFile = new byte[(int) imgFile.length()];

                                    //convert file into byte array
                                    FileInputStream fileInputStream = new FileInputStream(imgFile);
                                    fileInputStream.read(bFile);
                                    fileInputStream.close();
                                    String encodedString = Base64.encodeToString(bFile, false);
                                    bitsElement.setTextContent(encodedString);
                                }
                            }

                            // The format attribute is written even when no bits are embedded, in
                            // which case it stays "jpg".
                            bitsElement.setAttribute("format", format);
                            imageChildElement.appendChild(bitsElement);

                            Element imageMetadataNode = document.createElement("ImageMetadata");
                            Element allFormNode = document.createElement("AllForm");
                            // The attachment form's own fields are written by the same
                            // writeElements logic into a standalone AllForm element, with this
                            // position passed as the form index.
                            writeElements(document, new NodeTree(allFormNode), form, attachmentNumber, casebook);

                            imageMetadataNode.appendChild(allFormNode);
                            imageChildElement.appendChild(imageMetadataNode);

                            rootElement.appendChild(imageChildElement);

                            // The subtree belongs to a separate Document and is never attached to
                            // the main tree; it is serialized straight into the same stream right
                            // away.
                            writeStringFromNode(writer, rootElement, casebook);
                        } catch (Exception e) {
                            // A failure while building or writing one attachment is logged, and
                            // the loop moves on to the next attachment form.
                            Log.e(TAG, "Error creating attachment node", e);
                            continue;
                        }
                    }
                    attachmentNumber++;
                }
            }
        } else {
            // Only the declaration is written here; the CASE root follows as the document's child
            // through the loop below.
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>".getBytes());
        }
        NodeList children = node.getChildNodes();
        int nChildren = children.getLength();
        for (int i = 0; i < nChildren; i++) {
            writeStringFromNode(writer, children.item(i), casebook);
        }
        // The document node has no tag of its own, so there is nothing to close.
        if (node.getNodeType() != Node.DOCUMENT_NODE) {
            String closeElement = "</" + node.getNodeName() + ">";
            writer.write(closeElement.getBytes());
        }
        writer.flush();
    }

    /**
     * Text wrapped in CDATA markers, as writeElements does for text inputs, is written as a real
     * CDATA section. Any "]]>" inside it is split across two sections, so content "a]]>b" becomes
     * "<![CDATA[a]]]]><![CDATA[>b]]>". The length check keeps the markers from overlapping:
     * "<![CDATA[]]>" counts as empty content. All other text escapes only &, < and >.
     */
    private static String encodeText(String value) {
        final String open = "<![CDATA[";
        final String close = "]]>";
        if (value.length() >= open.length() + close.length() && value.startsWith(open) && value.endsWith(close)) {
            String content = value.substring(open.length(), value.length() - close.length());
            return open + content.replace(close, "]]]]><![CDATA[>") + close;
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Builds name="value" pairs with a leading space and a space after each pair. Values are
     * appended as they are, which is why the spinner text is passed through makeEscapeString
     * before being stored.
     */
    protected static StringBuffer getAttributesFromNode(Node node) {
        StringBuffer attrs = new StringBuffer();
        attrs.append(" ");
        for (int i = 0; i < node.getAttributes().getLength(); i++) {
            attrs.append(node.getAttributes().item(i).getNodeName());
            attrs.append("=\"");
            attrs.append(node.getAttributes().item(i).getNodeValue());
            attrs.append("\" ");
        }
        return attrs;
    }

    /**
     * Hands each JSON object found by Utilities.searchJsonTree under the "type" key to the
     * listener below. The listener always returns true. An exception while handling one object is
     * logged, and only that object is skipped.
     */
    private void writeElements(final Document doc, final NodeTree nodeTree, final Form form, final int attachmentNumber, final Casebook casebook) {
        try {
            Utilities.searchJsonTree(form.getJsonObject(), "type", null, new String[]{"prototype"}, new Utilities.JsonObjectListener() {
                @Override
                public boolean onObjectFound(JSONObject object) {
                    try {
                        String type = object.getString("type");
                        // Open and close markers push and pop the cursor, so nesting in the export
                        // follows the order in which the objects are visited, and each open needs
                        // a matching close.
                        if (type.equals("xml_node_open")) {
                            nodeTree.pushNew(object.getString("name"), doc);
                        } else if (type.equals("xml_node_close")) {
                            nodeTree.pop();
                        } else if (type.equals("xml_node_inject")) {
                            String name = object.getString("name");
                            String value = object.getString("value");
                            Element newElement = nodeTree.addLeafNode(name, doc);

                            String newValue = value;
                            // Only %form_index% is substituted; for the second form with a given
                            // name, "%form_index%" becomes "2". Other %...% values are written
                            // literally.
                            if (value.startsWith("%") && value.endsWith("%")) {
                                String key = value.substring(1, value.length() - 1);
                                if (key.equals("form_index")) {
                                    newValue = String.valueOf(attachmentNumber);
                                }
                            }

                            // Every key/value pair in "attributes" is copied onto the injected
                            // element as a string attribute.
                            if (object.has("attributes")) {
                                JSONObject attributeObject = object.getJSONObject("attributes");
                                Iterator<String> iter = attributeObject.keys();
                                while (iter.hasNext()) {
                                    String key = iter.next();
                                    String attributeValue = attributeObject.getString(key);
                                    newElement.setAttribute(key, attributeValue);
                                }
                            }
                            createAndAddChild(newElement, "value", newValue, null, null, doc);

                        } else if (type.equals("field")) {
                            // Hidden fields, attachment fields and fields without an xml_tag all
                            // return before any element is created, so they leave no trace in the
                            // export.
                            boolean visible = object.optBoolean("visible", true);
                            if (!visible) { // field wasn't visible when user completed form
                                return true;
                            }
                            boolean isAttachmentElement = object.optBoolean("attachment_element");
                            if (isAttachmentElement) { // field is part of diagram - so don't print normally
                                return true;
                            }

                            String fieldType = object.getString("field_type");
                            String name = object.optString("xml_tag", null);
                            if (name == null || name.trim().equals("")) {
                                return true;
                            }
                            // The element is created before the type switch, so a field type that
                            // no case handles still leaves an empty element behind.
                            Element element = nodeTree.addLeafNode(name, doc);
                            String qualifiedName = object.optString("qualified_name");
                            String value = object.optString("value");
                            String id = "";

                            JSONObject extras = new JSONObject();
                            if (object.has("xml_extras")) {
                                extras = object.getJSONObject("xml_extras");
                            }

                            // Missing value, code and qualified_name come back from optString as
                            // empty strings, not null.
                            switch (FieldTypes.getFieldType(fieldType)) {
                                case SPINNER: {
                                    // Spinners carry everything in attributes and get no value
                                    // child; the displayed text is escaped here because attributes
                                    // are written raw.
                                    element.setAttribute("datatype", "fiCombo");
                                    element.setAttribute("code", object.optString("code"));
                                    element.setAttribute("text", makeEscapeString(value));
                                    return true;
                                }
                                case LOCATION:
                                case INPUT:
                                case MULTILINE_INPUT: {
                                    element.setAttribute("datatype", "fiText");
                                    // The CDATA markers added here are what encodeText recognises
                                    // at write time. An empty value gives an empty value element.
                                    if (value != null && value.length() != 0) {
                                        value = "<![CDATA[" + value + "]]>";
                                    } else {
                                        value = null;
                                    }
                                    createAndAddChild(element, "value", value, null, null, doc);
                                    return true;
                                }
                                case CHECKBOX: {
                                    element.setAttribute("datatype", "fiCBox");
                                    // "yes" in any case counts as checked and is written as
                                    // value_when_checked from xml_extras, default "1". extras is
                                    // always a JSON object at this point, and anything other than
                                    // "yes" leaves the value element empty.
                                    if (value != null && value.toLowerCase(Locale.US).equals("yes")) {
                                        value = "1";
                                        if (extras != null) {
                                            value = extras.optString("value_when_checked", "1");
                                        }
                                    } else {
                                        value = null;
                                    }
                                    createAndAddChild(element, "value", value, null, null, doc);
                                    return true;
                                }
                                case RADIO_GROUP: {
                                    element.setAttribute("datatype", "fiCBox");
                                    // The radio group's selected value is written as it is.
                                    createAndAddChild(element, "value", value, null, null, doc);
                                    return true;
                                }
                                case DATETIME: {
                                    element.setAttribute("datatype", "fiBtn");
                                    Calendar calendar = Calendar.getInstance();
                                    try {
                                        // The value is read as epoch milliseconds and formatted
                                        // with Constants.STANDARD_DATE_FORMAT. A non-numeric or
                                        // empty value leaves the element without a
                                        // valueLastSelected child.
                                        calendar.setTimeInMillis(Long.parseLong(value));
                                        calendar.setTimeZone(TimeZone.getDefault());
                                        value = new SimpleDateFormat(Constants.STANDARD_DATE_FORMAT, Locale.US).format(calendar.getTime());
                                        createAndAddChild(element, "valueLastSelected", value, null, null, doc);
                                    } catch (NumberFormatException n) {
                                        Log.d(TAG, "Not a date");
                                    }
                                    return true;
                                }
                                case PHOTO: {
                                    element.setAttribute("datatype", "fiEvidLink");

                                    // A non-blank value gets the field's stored guid, or else a
                                    // random upper-case UUID. A blank value writes an empty
                                    // imageGuid.
                                    if (value.trim().length() > 0) {
                                        if (object.has("guid")) {
                                            id = object.optString("guid");
                                        } else {
                                            UUID uuid = UUID.randomUUID();
                                            id = uuid.toString().toUpperCase(Locale.US);
                                        }
                                    }
                                    createAndAddChild(element, "imageGuid", id, null, null, doc);
                                    return true;
                                }
                                case MGRS: {
                                    JSONObject valueObject = object.optJSONObject("value_object");
                                    if (valueObject == null) {
                                        valueObject = new JSONObject();
                                    }
                                    element.setAttribute("datatype", "fiText");
                                    element.setAttribute("guid", "");
                                    element.setAttribute("aeIgnore", "no");

                                    // The keys line up index by index with tags below.
                                    final String[] keys = {"gzd", "sq_id", "easting", "northing"};
                                    StringBuilder sb = new StringBuilder();
                                    // The parts are joined without separators: gzd "18S", sq_id
                                    // "UJ", easting "23480" and northing "06470" give
                                    // "18SUJ2348006470".
                                    for (int i = 0; i < keys.length; i++)  {
                                        sb.append(valueObject.optString(keys[i]));
                                    }

                                    String prefix = "MGRS";
                                    createAndAddChild(element, "value", sb.toString(), null, null, doc);

                                    // Default tag names are the prefix plus 1 to 4: MGRS1 to
                                    // MGRS4, or Grid1 to Grid4 when mgrs_prefix is "Grid".
                                    prefix = extras.optString("mgrs_prefix", prefix);

                                    String tags[] = {
                                            extras.optString("mgrs_gzd_tag", prefix + "1"),
                                            extras.optString("mgrs_sq_id_tag", prefix + "2"),
                                            extras.optString("mgrs_easting_tag", prefix + "3"),
                                            extras.optString("mgrs_northing_tag", prefix + "4")
                                    };

                                    for (int i = 0; i < keys.length; i++) {
                                        // A missing part yields null, which leaves that element's
                                        // value child empty.
                                        String mgrsElement = valueObject.optString(keys[i], null);
                                        element  = newElement(tags[i], "fiText", nodeTree, doc);
                                        createAndAddChild(element, "value", mgrsElement, null, null, doc);
                                    }

                                    return true;
                                }
                                case GEOLOCATION: {
                                    JSONObject valueObject = object.optJSONObject("value_object");
                                    if (valueObject == null) {
                                        valueObject = new JSONObject();
                                    }

                                    String latitude = valueObject.optString("latitude");
                                    String longitude = valueObject.optString("longitude");

                                    String latTag = extras.optString("geo_latitude_tag", null);
                                    String lngTag = extras.optString("geo_longitude_tag", null);

                                    // Only when both tag names are configured do latitude and
                                    // longitude go to two separate elements, leaving the field's
                                    // own element empty. Otherwise the field's value is "lat,lng",
                                    // such as "38.9,-77.0", or "," when both are missing.
                                    if (latTag != null && lngTag != null) {
                                        element = newElement(latTag, "fiText", nodeTree, doc);

                                        createAndAddChild(element, "value", latitude, null, null, doc);
                                        element = newElement(lngTag, "fiText", nodeTree, doc);
                                        createAndAddChild(element, "value", longitude, null, null, doc);
                                    } else {
                                        value = latitude + "," + longitude;
                                        createAndAddChild(element, "value", value, null, null, doc);
                                    }
                                    return true;
                                }
                                case AMD_IMAGE: {
                                    String guid = object.optString("guid");
                                    element.setAttribute("datatype", "fiDrView");

                                    // appendChild moves a node out of any previous parent, so
                                    // imageGuid and drawingStream end up inside this field's
                                    // element wherever addLeafNode first placed them.
                                    Element newChild = nodeTree.addLeafNode("imageGuid", doc);
                                    newChild.setTextContent(guid);
                                    element.appendChild(newChild);

                                    Element newChild2 = nodeTree.addLeafNode("drawingStream", doc);
                                    element.appendChild(newChild2);
                                    return true;
                                }
                                case EASEL_IMAGE: {
                                    String guid = object.optString("guid");
                                    element.setAttribute("datatype", "fiDrView");

                                    String easelDiagram = "";
                                    // The diagram comes from the attachment whose guid matches; if
                                    // several match, the last one wins.
                                    for (AttachmentForm af : casebook.getAttachmentForms()) {
                                        DigitalEvidence ev = af.getAttachment();
                                        if (ev != null && ev.getGuid().equals(guid)) {
                                            JSONObject json = ev.getJSONObject();
                                            easelDiagram = json.optString("easel_diagram");
                                        }
                                    }

                                    if (!easelDiagram.isEmpty()) {
                                        // The stored diagram is base64 text; it is decoded with
                                        // the platform default charset and wrapped in CDATA
                                        // markers so encodeText writes it as a CDATA section.
                                        byte[] data = Base64.decode(easelDiagram);
                                        easelDiagram = new String(data);
                                    }

                                    createAndAddChild(element, "diagramSvg", "<![CDATA[" + easelDiagram + "]]>", null, null, doc);

                                    Element newChild = nodeTree.addLeafNode("imageGuid", doc);
                                    newChild.setTextContent(guid);
                                    element.appendChild(newChild);

                                    Element newChild2 = nodeTree.addLeafNode("drawingStream", doc);
                                    element.appendChild(newChild2);

                                    return true;
                                }
                                // Built the same way as AMD_IMAGE: a fiDrView element with
                                // imageGuid and an empty drawingStream.
                                case GEOMAP:{
                                    Log.d(TAG, "geomap");
                                    String guid = object.optString("guid");
                                    element.setAttribute("datatype", "fiDrView");

                                    Element newChild = nodeTree.addLeafNode("imageGuid", doc);
                                    newChild.setTextContent(guid);
                                    element.appendChild(newChild);

                                    Element newChild2 = nodeTree.addLeafNode("drawingStream", doc);
                                    element.appendChild(newChild2);
                                    break;
                                }
                            }
                            // Reached only for field types that no case returns from.
                            Log.w(TAG, "Not generating XML field! Name: " + qualifiedName);
                        }
                    } catch (Exception e) {
                        Log.w(TAG, e);
                    }

                    return true;
                }
            });
        } catch (JSONException e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Adds a leaf through the cursor carrying the same datatype, guid and aeIgnore attributes that
     * the main MGRS element gets.
     */
    private Element newElement(String name, String type, NodeTree nodeTree, Document doc) {
        Element element = nodeTree.addLeafNode(name, doc);
        element.setAttribute("datatype", type);
        element.setAttribute("guid", "");
        element.setAttribute("aeIgnore", "no");
        return element;
    }

    /**
     * Looks up the application's data directory from its package info through mContext, and
     * returns null when the package lookup fails.
     */
    public String getDataDir() {
        String dataDir = null;
        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            dataDir = packageInfo.applicationInfo.dataDir;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, e);
        }
        return dataDir;
    }
}
