/*
 * Defines a flat set of public string constants, one name per key string, so code that reads or
 * writes keyed data can share one spelling. The class has no methods and no mutable state, and
 * each member is a static final String set from a literal. That makes each member a compile-time
 * constant, which Java copies into every class that references it. A changed value therefore
 * reaches other classes only after they are recompiled.
 */
package com.brivorix;

/**
 * Holds no instance fields, so every use goes through the class name, for example Fields.NAME, and
 * an instance would carry nothing.
 */
public class Fields {
  public static final String ACCURACY = "accuracy";
  public static final String AMD_DIAGRAM = "amd_diagram";
  /**
   * The four crop constants use three-letter values, not their names, so a lookup must use exactly
   * "acb", "acl", "acr" or "act".
   */
  public static final String ANNOTATION_CROP_BOTTOM = "acb";
  public static final String ANNOTATION_CROP_LEFT = "acl";
  public static final String ANNOTATION_CROP_RIGHT = "acr";
  public static final String ANNOTATION_CROP_TOP = "act";
  public static final String ANNOTATION_PHOTO = "annotation_photo";
  public static final String ARCHIVE_NAME = "archive_name";
  public static final String ATM_PATH = "atm_path";
  public static final String ATTACHMENTS = "attachments";
  public static final String ATTACHMENT_ELEMENT = "attachment_element";
  public static final String AFTER_FORM_ID = "after_form_id";
  public static final String BEFORE_FORM_ID = "before_form_id";
  /**
   * These values equal what Boolean.toString gives, so Boolean.parseBoolean(BOOL_TRUE) returns
   * true and parseBoolean(BOOL_FALSE) returns false; parseBoolean ignores case, so "TRUE" also
   * reads as true.
   */
  public static final String BOOL_FALSE = "false";
  public static final String BOOL_TRUE = "true";
  public static final String CASEBOOK_GUID = "casebook_guid";
  public static final String CASE_NOTES = "case_notes";
  public static final String CODE = "code";
  /**
   * The value is "create_millitime", which differs from the constant's name, so any key built by
   * hand must match this literal exactly.
   */
  public static final String CREATED_MILLITIME = "create_millitime";
  public static final String CONTEXT = "context";
  public static final String DATA_COPIED = "data_is_copied";
  public static final String DATE_FORMAT = "date_format";
  public static final String DEFAULT_SELECTION = "default_selection";
  public static final String DESCRIPTION = "description";
  public static final String DISPLAY_NAME = "display_name";
  public static final String EASEL_DIAGRAM = "easel_diagram";
  /**
   * The value has no separator, unlike "form_engine_version" on FORM_ENGINE_VERSION, so the two
   * spellings can't be derived from one pattern.
   */
  public static final String EDITOR_VERSION = "editorversion";
  public static final String ELEVATION = "elevation";
  public static final String ENABLED = "enabled";
  public static final String FIELD = "field";
  public static final String FIELD_TYPE = "field_type";
  public static final String FORM_ENGINE_VERSION = "form_engine_version";
  public static final String FORM_INT = "form_int";
  public static final String FORMSET_NAME = "formset_name";
  public static final String FORMSET_VERSION = "formset_version";
  public static final String GEO_LATITUDE_TAG = "geo_latitude_tag";
  public static final String GEO_LONGITUDE_TAG = "geo_longitude_tag";
  public static final String ID = "id";
  /**
   * ID and INT_ID are distinct keys, "id" and "_id", so a value stored under one is not found
   * under the other.
   */
  public static final String INT_ID = "_id";
  public static final String IS_ATTACHMENT = "attachment_form";
  public static final String IS_CLONE = "is_clone";
  public static final String IS_DATA_CLONED = "is_data_cloned";
  public static final String IS_MOVEABLE = "is_moveable";
  public static final String LATITUDE = "latitude";
  public static final String LAYOUT_TAG = "layout_tag";
  public static final String LONGITUDE = "longitude";
  public static final String MAX_PHOTO_RESOLUTION = "max_photo_resolution";
  public static final String MGRS_EASTING_TAG = "mgrs_easting_tag";
  /**
   * Each MGRS part has two keys, such as "easting" and "mgrs_easting_tag"; they differ, so the
   * plain and _TAG constants can't be swapped.
   */
  public static final String MGRS_EASTING = "easting";
  public static final String MGRS_GZD = "gzd";
  public static final String MGRS_GZD_TAG = "mgrs_gzd_tag";
  public static final String MGRS_NORTHING_TAG = "mgrs_northing_tag";
  public static final String MGRS_NORTHING = "northing";
  public static final String MGRS_PREFIX = "mgrs_prefix";
  public static final String MGRS_SQ_ID = "sq_id";
  public static final String MGRS_SQ_ID_TAG = "mgrs_sq_id_tag";
  public static final String ON_FORM_DESTROY = "on_form_destroy";
  public static final String ON_FORM_INFLATED = "on_form_inflated";
  public static final String ON_FORM_INFLATING = "on_form_inflating";
  public static final String NAME = "name";
  public static final String ORIENTATION = "orientation";
  public static final String PAGES = "pages";
  public static final String PAGE_NUMBER = "page_number";
  public static final String PICKLIST_COPIED = "picklist_copied";
  public static final String PICKLIST_PATH = "picklist_path";
  public static final String RELABEL = "relabel";
  public static final String SHOW_HEADER = "show_header";
  public static final String TYPE = "type";
  public static final String VALUE = "value";
  public static final String VALUE_OBJECT = "value_object";
  public static final String VISIBLE = "visible";
  public static final String XML_EXTRAS = "xml_extras";
  public static final String XML_FORM_GROUP_NAME = "xml_formgroup_name";
  public static final String XML_FORM_NAME = "xml_form_name";

  public static final String BLOCK_TYPE = "block_type";
  public static final String BLOCKS = "blocks";
  public static final String BUTTON_POSITION = "button_position";
  public static final String BUTTONS = "buttons";
  public static final String DATA = "data";
  public static final String DEFAULT = "default";
  public static final String DESC_NAME = "desc_name";
  public static final String ELEMENTS = "elements";
  public static final String FORM_INDEX = "form_index";
  public static final String FUNCTION = "function";
  public static final String GROUP_NAME = "group_name";
  public static final String GUID = "guid";
  public static final String HTML = "html";
  public static final String IMAGE_SCALE = "image_scale";
  public static final String IS_EDITED = "is_edited";
  public static final String LABEL = "label";
  public static final String MAX_FORMS = "max_forms";
  public static final String MIN_FORMS = "min_forms";
  public static final String PARAMS = "params";
  public static final String PROMPT = "prompt";
  public static final String PROTOTYPE = "prototype";
  public static final String PRIORITY = "priority";
  public static final String REF = "ref";
  public static final String SCRIPT_FILES = "script_files";
  /**
   * SECTIONS holds "pages", the same string as PAGES, so both constants address one key. A lookup
   * by SECTIONS finds what was stored by PAGES, and changing either value alone would split them
   * apart.
   */
  public static final String SECTIONS = "pages";
  public static final String TEMPLATE_PATH = "template_path";
  public static final String VALUE_WHEN_CHECKED = "value_when_checked";

  public static final String OFFSET_Y = "offset_y";
  public static final String OFFSET_X = "offset_x";
  public static final String PARENT_SPINNER = "parent_spinner";
  public static final String PIVOT_Y = "pivot_y";
  public static final String PIVOT_X = "pivot_x";
  public static final String HIDDEN = "hidden";
  public static final String INPUT_TYPE = "input_type";
  public static final String XML_TAG = "xml_tag";
  public static final String MULTICHOICE_GROUP_NAME = "multichoice_group_name";
  public static final String MULTICHOICE_VALUES = "multichoice_values";
  /**
   * The three XML node keys differ only in their last word, open, close and inject, so each needs
   * its own constant.
   */
  public static final String XML_NODE_CLOSE = "xml_node_close";
  public static final String XML_NODE_OPEN = "xml_node_open";
  public static final String XML_NODE_INJECT = "xml_node_inject";
  /**
   * These bounds use "max_items" and "min_items", distinct from MAX_FORMS and MIN_FORMS, so the
   * two pairs never share stored values.
   */
  public static final String MAX_ITEMS = "max_items";
  public static final String MIN_ITEMS = "min_items";
  public static final String ITEMS = "items";
  public static final String LAYOUT_WEIGHT = "layout_weight";
  public static final String ON_BLUR = "on_blur";
  public static final String ON_CHANGE = "on_change";
  public static final String TEXT_COLOR = "text_color";
  public static final String ATTRIBUTES = "attributes";
  public static final String GLOBAL = "global";
  public static final String QUALIFIED_NAME = "qualified_name";
}
