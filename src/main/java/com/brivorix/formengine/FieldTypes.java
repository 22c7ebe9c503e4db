/*
 * Translates type names taken from template JSON into the Type enum. Each string constant is
 * registered in a static map against the ordinal of its enum constant. getFieldType looks the name
 * up and turns the stored ordinal back into a constant. Adding a type means adding a string
 * constant, an enum constant and a put call in the static block. A name that is not registered
 * maps to UNDEFINED.
 */
package com.brivorix.formengine;

import java.util.HashMap;

public class FieldTypes {

    public static final String HEADER                   = "header";
    public static final String SEPARATOR                = "separator";
    public static final String SUB_SECTION              = "sub_section";
    public static final String IMAGE_BAR                = "image_bar";
    public static final String TEXT                     = "text";
    public static final String INPUT                    = "input";
    public static final String MULTILINE_INPUT          = "multiline_input";
    public static final String SPINNER                  = "spinner";
    public static final String CHECKBOX                 = "checkbox";
    public static final String RADIO_GROUP              = "radio_group";
    public static final String DATETIME                 = "datetime";
    public static final String PHOTO                    = "photo";
    public static final String EASEL_IMAGE              = "easel_image";
    public static final String EASEL_ANNOTATION_PHOTO   = "annotation_photo";
    public static final String AMD_IMAGE                = "amd_image";
    public static final String GEOLOCATION              = "geolocation";
    public static final String GEOMAP                   = "geomap";
    public static final String MGRS                     = "mgrs";
    public static final String BUTTON                   = "button";
    public static final String LOCATION                 = "location";
    public static final String AUDIO                    = "audio";

    /**
     * UNDEFINED is returned for any unregistered name. The enum order need not follow the string
     * constants, because the map stores each constant's own ordinal.
     */
    public enum Type {
        UNDEFINED,
        HEADER,
        SEPARATOR,
        SUB_SECTION,
        IMAGE_BAR,
        TEXT,
        INPUT,
        MULTILINE_INPUT,
        SPINNER,
        CHECKBOX,
        RADIO_GROUP,
        DATETIME,
        PHOTO,
        GEOLOCATION,
        MGRS,
        EASEL_IMAGE,
        EASEL_ANNOTATION_PHOTO,
        AMD_IMAGE,
        GEOMAP,
        BUTTON,
        LOCATION,
        AUDIO
    }

    public static Type getFieldType(String typeName) {
        // HashMap allows a null key, so a null typeName also yields UNDEFINED instead of throwing.
        Integer type = fieldTypes.get(typeName);
        if (type == null)
            return Type.UNDEFINED;
        // The ordinal indexes back into values(): "checkbox" gives CHECKBOX.ordinal(), which gives
        // CHECKBOX.
        return Type.values()[type.intValue()];
    }

    /**
     * Filled once by the static block below, which runs after this initializer because it follows
     * it in the source, and never changed afterwards.
     */
    private static HashMap<String, Integer> fieldTypes = new HashMap<String, Integer>();
    static {
        fieldTypes.put(HEADER, Type.HEADER.ordinal());
        fieldTypes.put(SEPARATOR, Type.SEPARATOR.ordinal());
        fieldTypes.put(SUB_SECTION, Type.SUB_SECTION.ordinal());
        fieldTypes.put(IMAGE_BAR, Type.IMAGE_BAR.ordinal());
        fieldTypes.put(TEXT, Type.TEXT.ordinal());
        fieldTypes.put(INPUT, Type.INPUT.ordinal());
        fieldTypes.put(MULTILINE_INPUT, Type.MULTILINE_INPUT.ordinal());
        fieldTypes.put(SPINNER, Type.SPINNER.ordinal());
        fieldTypes.put(CHECKBOX, Type.CHECKBOX.ordinal());
        fieldTypes.put(RADIO_GROUP, Type.RADIO_GROUP.ordinal());
        fieldTypes.put(DATETIME, Type.DATETIME.ordinal());
        fieldTypes.put(PHOTO, Type.PHOTO.ordinal());
        fieldTypes.put(GEOLOCATION, Type.GEOLOCATION.ordinal());
        fieldTypes.put(MGRS, Type.MGRS.ordinal());
        fieldTypes.put(EASEL_IMAGE, Type.EASEL_IMAGE.ordinal());
        // The key is the string "annotation_photo", not the constant's name.
        fieldTypes.put(EASEL_ANNOTATION_PHOTO, Type.EASEL_ANNOTATION_PHOTO.ordinal());
        fieldTypes.put(AMD_IMAGE, Type.AMD_IMAGE.ordinal());
        fieldTypes.put(GEOMAP, Type.GEOMAP.ordinal());
        fieldTypes.put(BUTTON, Type.BUTTON.ordinal());
        fieldTypes.put(LOCATION, Type.LOCATION.ordinal());
        fieldTypes.put(AUDIO, Type.AUDIO.ordinal());
    }
}
