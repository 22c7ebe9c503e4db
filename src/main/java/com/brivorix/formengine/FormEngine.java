/*
 * Builds Android view trees for a form from its JSON sections and connects each generated field to
 * its data element, the script handler and, for spinners, a parent and child cascade. inflateForm
 * walks the sections into pages and then recursively into containers, repeaters and fields. Each
 * field type has its own inflate method. Work that must happen after the views exist, such as
 * adding text and selection listeners and registering fields with scripts, is queued in
 * futureRunnables. That queue runs when the fade-in animation ends, or at once after each repeater
 * item is inflated. Repeater items are managed by a RepeaterController that keeps the JSON element
 * list and the child views aligned by index. The casebook must be set and loadScripts called
 * before inflateForm, because inflation calls the script handler that loadScripts creates.
 */
package com.brivorix.formengine;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Location;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.CustomTextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.brivorix.R;
import com.brivorix.Utilities;
import com.brivorix.eviews.EaselLayout;
import com.brivorix.eviews.ElementCheckBox;
import com.brivorix.eviews.ElementDateTimePicker;
import com.brivorix.eviews.ElementGeoLocation;
import com.brivorix.eviews.ElementMGRS;
import com.brivorix.eviews.EvidenceCollectionCallbacks;
import com.brivorix.eviews.ImageElementLayout;
import com.brivorix.formengine.fields.FormField;
import com.brivorix.formengine.fields.LocationField;
import com.brivorix.formengine.fields.SpinnerField;
import com.brivorix.jsonwrappers.Casebook;
import com.brivorix.jsonwrappers.Container;
import com.brivorix.jsonwrappers.Element;
import com.brivorix.jsonwrappers.Field;
import com.brivorix.jsonwrappers.FieldReference;
import com.brivorix.jsonwrappers.Form;
import com.brivorix.jsonwrappers.IFieldReference;
import com.brivorix.jsonwrappers.Input;
import com.brivorix.jsonwrappers.RadioGroup;
import com.brivorix.jsonwrappers.Repeater;
import com.brivorix.provider.models.PicklistValues;
import com.brivorix.utils.CasebookLoader;
import com.brivorix.views.widgets.RadioButtonGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles inflating of JSON encoded views into a form.
 */
public class FormEngine {

    public static final String TAG = FormEngine.class.getSimpleName();

    /**
     * Single shared engine, created on the first getInstance call. All state below lives across
     * forms and is partly reset by each inflateForm.
     */
    private static FormEngine instance = null;

    /**
     * Label text size in dip, read from preferences on every inflateForm. Headers, sub-sections
     * and accuracy labels scale it, so changing it resizes all label kinds.
     */
    int labelTextSize;
    /**
     * Input text size in dip, applied to inputs, spinners and the geolocation and MGRS value
     * views.
     */
    int inputTextSize;

    /**
     * Source for scripts, field selectors, picklists and dirty marking after repeater edits.
     * setCasebook replaces it.
     */
    private Casebook casebook = null;
    /**
     * Context of the latest inflateForm call, used to build views, dialogs and toasts for the form
     * being shown.
     */
    private Context currentContext = null;
    /**
     * Receives every element change after the form of that element has been marked edited.
     */
    private Element.ElementChangedObserver elementObserver = null;
    /**
     * Passed to photo, geomap and easel views so they can start evidence capture.
     */
    private EvidenceCollectionCallbacks evidenceCallbacks = null;
    /**
     * Form being inflated, captured by each field's change observer at the time of inflation.
     */
    private Form currentForm = null;

    private ScriptHandler scriptHandler = null;
    /**
     * Deferred work queued during inflation. theFutureIsNow runs it in insertion order and then
     * empties it.
     */
    private List<Runnable> futureRunnables = new ArrayList<>();
    /**
     * Tracks spinner fields by qualified name together with their parent links, so that a
     * selection can reload the child spinners.
     */
    private SpinnerManager spinnerManager = new SpinnerManager();

    /**
     * Held for callers through the getter and setter. It is cleared whenever a new casebook is
     * set.
     */
    private Location location;
    /**
     * Most recent location field inflated in the current form, which later geolocation fields
     * attach to.
     */
    private LocationField locationField = null;

    private FormEngine() {
    }

    /**
     * Lazily creates the single engine on first use and returns the same object on every later
     * call.
     */
    public static FormEngine getInstance() {
        if (instance == null) {
            instance = new FormEngine();
        }
        return instance;
    }

    /**
     * Reads the two text sizes from default shared preferences. The keys come from string
     * resources, and integer resources supply the fallback when a key is absent.
     */
    public void initFromPreferences(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        labelTextSize = prefs.getInt(context.getString(R.string.label_font_size),
                context.getResources().getInteger(R.integer.default_label_font_size));
        inputTextSize = prefs.getInt(context.getString(R.string.input_font_size),
                context.getResources().getInteger(R.integer.default_input_font_size));
    }

    public void setElementChangedObserver(Element.ElementChangedObserver observer) {
        elementObserver = observer;
    }

    public void setEvidenceCollectionCallbacks(EvidenceCollectionCallbacks callbacks) {
        evidenceCallbacks = callbacks;
    }

    /**
     * Swapping the casebook also drops any stored location, so a location from the previous
     * casebook is not carried into the new one.
     */
    public void setCasebook(Casebook casebook) throws Exception {
        this.casebook = casebook;
        this.setLocation(null);
    }

    /**
     * Each call builds a fresh ScriptHandler for the current casebook. It throws if no casebook
     * has been set, because the handler needs one to load scripts.
     */
    public void loadScripts() throws Exception {
        if (casebook == null) {
            throw new Exception("Set the casebook before trying to load scripts");
        }
        scriptHandler = new ScriptHandler();
        scriptHandler.setCasebook(casebook);
        scriptHandler.loadScripts();
    }

    /**
     * The steps run in this order: the script inflating hook, all pages, the script inflated hook,
     * and then a fade-in. The deferred listeners and script registrations run only when the
     * fade-in ends, so both hooks run before any field is registered or watches edits.
     */
    public void inflateForm(Context context, Form form, ViewGroup formContainer) throws Exception {
        this.currentContext = context;
        final View rootView = formContainer;
        currentForm = form;
        // a geolocation field is linked only to a location field of its own form
        locationField = null;

        initFromPreferences(context);

        // Add fields and section headers to caller's form container
        scriptHandler.handleOnFormInflating(form);
        // Each section entry must be a JSON object. A cast failure or a JSON error aborts the rest
        // of inflation with an exception.
        for (int i = 0; i < form.getSections().length(); i++) {
            JSONObject page = (JSONObject) form.getSections().get(i);
            inflatePage(page, formContainer);
        }
        scriptHandler.handleOnFormInflated(form);

        Animation anim = AnimationUtils.loadAnimation(currentContext, R.anim.fade_in);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The container is made visible only when the fade starts, so it does not flash
                // before the animation.
                rootView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Attaches the queued listeners and script registrations once the form is fully
                // built and shown.
                theFutureIsNow();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        formContainer.startAnimation(anim);
    }

    /**
     * Each page is a vertical layout tagged with its display_name. getString throws JSONException
     * when display_name is missing.
     */
    private void inflatePage(JSONObject jsonObject, ViewGroup parent) throws Exception {
        LinearLayout page = new LinearLayout(currentContext);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setTag(jsonObject.getString("display_name"));
        parent.addView(page, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        inflateItems(jsonObject, page);
    }

    /**
     * A missing elements array leaves the parent empty and logs a warning. An empty array simply
     * adds nothing.
     */
    private void inflateItems(JSONObject jsonObject, ViewGroup parent) throws Exception {
        JSONArray elementsArray = jsonObject.optJSONArray("elements");
        if (elementsArray == null) {
            Log.w(TAG, "No items in container");
            return;
        }

        for (int i = 0; i < elementsArray.length(); i++) {
            inflateItem(elementsArray.getJSONObject(i), parent);
        }
    }

    /**
     * Dispatches on the type string. Types other than container, repeater and field are skipped
     * without a log entry, and a missing type throws JSONException.
     */
    private void inflateItem(JSONObject jsonObject, ViewGroup parent) throws Exception {
        String elementType = jsonObject.getString("type");
        if (elementType.equals("container")) {
            Container containerWrapper = new Container(jsonObject);
            inflateContainer(containerWrapper, parent);
        } else if (elementType.equals("repeater")) {
            Repeater repeaterWrapper = new Repeater(jsonObject);
            inflateRepeater(repeaterWrapper, parent);
        } else if (elementType.equals("field")) {
            Field fieldWrapper = new Field(jsonObject);
            inflateField(fieldWrapper, parent);
        }
    }

    /**
     * Container children are stacked along the container's orientation and aligned to the bottom.
     * The weight from the wrapper lets sibling containers share space in a horizontal parent.
     */
    private void inflateContainer(Container containerWrapper, ViewGroup parent) throws Exception {
        LinearLayout newContainer = new LinearLayout(currentContext);
        newContainer.setOrientation(containerWrapper.getOrientation());
        newContainer.setGravity(Gravity.BOTTOM);
        parent.addView(newContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, containerWrapper.getLayoutWeight()));
        inflateItems(containerWrapper.getJson(), newContainer);
    }

    /**
     * The controller is stored as the container's tag so that each item's option button can find
     * it through parent.getTag() in inflateRepeaterItem.
     */
    private void inflateRepeater(Repeater repeaterWrapper, ViewGroup parent) throws Exception {
        LinearLayout container = new LinearLayout(currentContext);
        RepeaterController controller = new RepeaterController(repeaterWrapper, container);
        container.setTag(controller);
        container.setOrientation(LinearLayout.VERTICAL);
        parent.addView(container);

        // Inflate at least min item count
        while (repeaterWrapper.getElements().length() < repeaterWrapper.getMinItems()) {
            // Pads at the front with prototype copies. For example, with min 3 and one stored
            // element, two prototypes are inserted at index 0 and then three items are inflated.
            controller.insertItem(repeaterWrapper.getPrototype(), 0);
        }
        JSONArray elements = repeaterWrapper.getElements();
        for (int i = 0; i < elements.length(); i++) {
            // Each controller.inflateItem call also empties the deferred queue, so fields inflated
            // earlier in the form get their listeners and script registration at this point,
            // before the fade-in ends.
            controller.inflateItem(i, false);
        }
    }

    /**
     * Wraps one repeater element in a repeater_view row that has an optional header, an options
     * button and a content area. Adding the row at the element's index keeps the view order equal
     * to the JSON element order.
     */
    private void inflateRepeaterItem(Repeater repeaterWrapper, int index, JSONObject elementJson,
                                     ViewGroup parent, boolean scrollToItem) throws Exception {
        LayoutInflater inflater = LayoutInflater.from(currentContext);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.repeater_view, null);
        // The header is hidden by default in the layout and is shown only when the repeater asks
        // for it.
        if (repeaterWrapper.getShowHeader()) {
            layout.findViewById(R.id.header).setVisibility(View.VISIBLE);
            initLabel(layout, repeaterWrapper.getDisplayName());
        }
        ImageButton buttonLayout = (ImageButton) layout.findViewById(R.id.button);
        // The parent's tag must already hold the RepeaterController, which inflateRepeater sets
        // before any item is inflated.
        buttonLayout.setOnClickListener(new RepeaterButtonListener(
                (RepeaterController) parent.getTag(), layout));
        LinearLayout.LayoutParams layoutParam = (LinearLayout.LayoutParams) buttonLayout.getLayoutParams();
        // Button placement comes from the repeater JSON through the wrapper's gravity value.
        layoutParam.gravity = repeaterWrapper.getButtonGravity();
        buttonLayout.setLayoutParams(layoutParam);

        parent.addView(layout, index);

        LinearLayout itemLayout = (LinearLayout) layout.findViewById(R.id.content);
        inflateItem(elementJson, itemLayout);
        itemLayout.requestLayout();
        layout.requestLayout();

        int width_of_children = 0;
        for (int i = 0; i < itemLayout.getChildCount(); i++) {
            View v = itemLayout.getChildAt(i);
            v.requestLayout();
            v.forceLayout();
            v.getMeasuredHeight();
            if (width_of_children < v.getMeasuredWidth()) {
                width_of_children = v.getMeasuredWidth();
            }
        }

        if (scrollToItem) {
            // Posted so that it runs after the new row has been laid out and has a real height.
            // The requested rectangle is capped at the root view height, so a very tall item only
            // scrolls its top part into view.
            new Handler().post(new Runnable() {
                public void run() {
                    int height = Math.min(layout.getHeight(), layout.getRootView().getHeight());
                    layout.requestRectangleOnScreen(new Rect(0, 0, 0, height), false);
                }
            });
        }
    }

    /**
     * The Element wraps the field's JSON and is shared by the widget and the change observer.
     * Every type-specific inflater returns a layout whose root is a FormField, so the casts hold
     * only while the layouts keep that root class.
     */
    private void inflateField(Field fieldWrapper, ViewGroup parent) throws Exception {
        LayoutInflater inflater = LayoutInflater.from(currentContext);
        Element currentElement = new Element(fieldWrapper.getJson());

        FormField field = null;

        switch (FieldTypes.getFieldType(fieldWrapper.getType())) {
            case HEADER:
                field = (FormField) inflateHeader(fieldWrapper, inflater);
                break;
            case SEPARATOR:
                field = (FormField) inflateSeparator(fieldWrapper, inflater);
                break;
            case SUB_SECTION:
                field = (FormField) inflateSubSection(fieldWrapper, inflater);
                break;
            case IMAGE_BAR:
                field = (FormField) inflateImageBar(fieldWrapper, inflater);
                break;
            case TEXT:
                field = (FormField) inflateText(fieldWrapper, inflater);
                break;
            case INPUT:
                field = (FormField) inflateInput(fieldWrapper, currentElement, inflater);
                break;
            case MULTILINE_INPUT:
                field = (FormField) inflateMultilineInput(fieldWrapper, currentElement, inflater);
                break;
            case SPINNER:
                field = (FormField) inflateSpinner(fieldWrapper, currentElement, inflater);
                break;
            case CHECKBOX:
                field = (FormField) inflateCheckbox(fieldWrapper, currentElement, inflater);
                break;
            case RADIO_GROUP:
                field = (FormField) inflateRadioGroup(fieldWrapper, currentElement, inflater);
                break;
            case DATETIME:
                field = (FormField) inflateDatetime(fieldWrapper, currentElement, inflater);
                break;
            case PHOTO:
                field = (FormField) inflatePhoto(fieldWrapper, currentElement, inflater);
                break;
            case GEOMAP:
                field = (FormField) inflateGeoMap(fieldWrapper, currentElement, inflater);
                break;
            case LOCATION:
                field = (FormField) inflateLocation(fieldWrapper, currentElement, inflater);
                break;
            case GEOLOCATION:
                field = (FormField) inflateGeolocation(fieldWrapper, currentElement, inflater);
                break;
            case MGRS:
                field = (FormField) inflateMGRS(fieldWrapper, currentElement, inflater);
                break;
            case AMD_IMAGE:
            case EASEL_IMAGE:
                // Both image kinds use the easel layout.
                field = (FormField) inflateEasel(fieldWrapper, currentElement, inflater);
                break;
            default:
                // An unknown type gives a null field, so nothing is added to the parent or
                // registered with scripts.
                Log.w(TAG, "Undefined field type: " + fieldWrapper.getType());
                break;
        }

        // Captured so that changes made later are reported to the form this field was built for,
        // even after currentForm moves on to another form.
        final Form form = currentForm;
        // Marks the form edited before forwarding the change. setElementChangedObserver must have
        // been called first, because the forwarding call has no null check.
        currentElement.setDataSetObserver(new Element.ElementChangedObserver() {
            @Override
            public void onElementChanged(Element element, Element.ChangeType changeType) {
                form.setIsEdited(true);
                elementObserver.onElementChanged(element, changeType);
            }
        });

        if (field != null) {
            field.setField(fieldWrapper);
            // Enabled and visible states come from the field JSON and are applied before the field
            // is added.
            field.setEnabled(fieldWrapper.getEnabled());
            field.setVisible(fieldWrapper.getVisible());

            // Register fields with script engine
            final String fieldName = fieldWrapper.getQualifiedName();
            final FormField registeredField = field;
            // Registration is deferred to theFutureIsNow so that scripts see fully built fields. A
            // failing registration is logged and does not stop other runnables.
            futureRunnables.add(new Runnable() {
                @Override
                public void run() {
                    try {
                        scriptHandler.registerField(fieldName, registeredField);
                    } catch (Exception rex) {
                        Log.w(TAG, rex);
                    }
                }
            });
            parent.addView(field, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, fieldWrapper.getLayoutWeight()));
        }
    }

    /**
     * Headers use 1.2 times the label size. For example, a label size of 15 gives 18 dip.
     */
    private View inflateHeader(Field fieldWrapper, LayoutInflater inflater) {
        View v = inflater.inflate(R.layout.field_header, null);
        TextView tv = (TextView) v.findViewById(R.id.label);
        tv.setText(fieldWrapper.getLabel());
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, labelTextSize * 1.2f);
        return v;
    }

    private View inflateSeparator(Field fieldWrapper, LayoutInflater inflater) {
        return inflater.inflate(R.layout.field_separator, null);
    }

    /**
     * Sub-section titles use 1.3 times the label size. For example, a label size of 15 gives 19.5
     * dip.
     */
    private View inflateSubSection(Field fieldWrapper, LayoutInflater inflater) {
        View v = inflater.inflate(R.layout.field_sub_section, null);
        TextView tv = (TextView) v.findViewById(R.id.label);
        tv.setText(fieldWrapper.getLabel());
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, labelTextSize * 1.3f);
        return v;
    }

    private View inflateImageBar(Field fieldWrapper, LayoutInflater inflater) {
        View v = inflater.inflate(R.layout.field_image_bar, null);
        ImageView iv = (ImageView) v.findViewById(R.id.image);
        try {
            // The field value is used as the key into the image cache. Any failure is logged, and
            // the bar is shown without a bitmap.
            Bitmap bmp = ImageCache.getInstance().getImage(fieldWrapper.getValue());
            iv.setImageBitmap(bmp);
        } catch (Exception iex) {
            Log.w(TAG, "Failed to attach bitmap to image bar", iex);
        }
        return v;
    }

    private View inflateText(Field fieldWrapper, LayoutInflater inflater) {
        View v = inflater.inflate(R.layout.field_text, null);
        initLabel(v, fieldWrapper);
        TextView tv = (TextView) v.findViewById(R.id.label);
        // text_color is optional. When it is present, Color.parseColor must accept it, or it
        // throws IllegalArgumentException out of inflation.
        String textColor = fieldWrapper.getJson().optString("text_color", null);
        if (textColor != null) {
            tv.setTextColor(Color.parseColor(textColor));
        }

        return v;
    }

    /**
     * initInput writes the stored value before the watcher exists. Because the watcher is attached
     * later from the deferred queue, showing the initial value does not write back to the element.
     */
    private View inflateInput(Field fieldWrapper, Element element, LayoutInflater inflater) {
        CustomTextInputLayout v = (CustomTextInputLayout) inflater.inflate(R.layout.field_input, null);
        initInput(v, fieldWrapper);
        final EditText et = (EditText) v.findViewById(R.id.input);

        Input iwrapper = new Input(fieldWrapper.getJson());
        // Keyboard and input type come from the field JSON through the Input wrapper.
        et.setInputType(iwrapper.getInputType());

        futureRunnables.add(new Runnable() {
            @Override
            public void run() {
                et.addTextChangedListener(new MyTextWatcher(element));
            }
        });

        return v;
    }

    /**
     * Same deferred watcher pattern as a single-line input. No input type is set here, so the
     * layout's own setting stays.
     */
    private View inflateMultilineInput(Field fieldWrapper, Element element, LayoutInflater inflater) {
        View v = inflater.inflate(R.layout.field_multiline_input, null);
        initInput(v, fieldWrapper);
        final EditText et = (EditText) v.findViewById(R.id.input);

        futureRunnables.add(new Runnable() {
            @Override
            public void run() {
                et.addTextChangedListener(new MyTextWatcher(element));
            }
        });

        return v;
    }


    /**
     * Deferred attachment of the selection listener for a spinner. It is queued in futureRunnables
     * instead of being attached during inflation.
     */
    class SpinnerRunnable implements Runnable {
        final Spinner spinner;
        final Element element;
        final Field fieldWrapper;

        SpinnerRunnable(Spinner spinner, Element element, Field fieldWrapper) {
            this.spinner = spinner;
            this.element = element;
            this.fieldWrapper = fieldWrapper;
        }

        @Override
        public void run() {
            spinner.setOnItemSelectedListener(new MySpinnerWatcher(element, fieldWrapper));
        }
    }

    /**
     * Resolves an optional parent spinner by name and reads the parent's stored code, then loads
     * this spinner's values and registers it with the spinner manager.
     */
    private View inflateSpinner(Field fieldWrapper, Element element, LayoutInflater inflater) throws Exception {

        View spinnerLayout = inflater.inflate(R.layout.field_spinner, null);
        initLabel(spinnerLayout, fieldWrapper);

        String fieldName = fieldWrapper.getQualifiedName();
        JSONObject fieldJson = fieldWrapper.getJson();

        boolean hasParent = fieldJson.has("parent_spinner");
        String parentFieldName = null;
        String parentCode = null;
        if (hasParent) {
            IFieldReference parentSpinnerRef = new FieldReference(fieldJson.getJSONObject("parent_spinner"));
            // Without a context, the reference is taken as the parent's qualified name. With a
            // context, FieldSelector resolves it, and only its first match is used. When nothing
            // matches, the parent name stays null.
            if (parentSpinnerRef.getContext() == null) {
                parentFieldName = parentSpinnerRef.getRef();
            } else {
                FieldSelector selector = new FieldSelector(casebook, parentSpinnerRef, fieldWrapper.getQualifiedName());
                Field field = selector.getFirst();
                if (field != null) {
                    parentFieldName = field.getQualifiedName();
                }
            }

            // Only a parent already inflated and managed yields a code. It is read from the "code"
            // key that MySpinnerWatcher writes into the parent's JSON. Otherwise parentCode stays
            // null.
            SpinnerField parentSpinner = spinnerManager.get(parentFieldName);
            if (parentSpinner != null) {
                parentCode = parentSpinner.getField().getJson().optString("code", null);
            }
        }

        Spinner spinner = (Spinner) spinnerLayout.findViewById(R.id.spinner);
        spinner.setFocusableInTouchMode(true);
        spinner.setOnTouchListener(new MySpinnerTouchListener());

        SpinnerField spinnerField = (SpinnerField) spinnerLayout;
        spinnerField.setField(fieldWrapper);
        // optString without a fallback gives an empty string when the group name is absent.
        spinnerField.setGroupName(fieldJson.optString("multichoice_group_name"));
        spinnerField.setPrompt(fieldJson.optString("prompt", null));
        spinnerField.setTextSize(inputTextSize);
        if (hasParent) {
            spinnerField.setIsChild(true);
            // The child flag and parent code are set before loadValues, so the load sees them.
            spinnerField.setParentCode(parentCode);
        }
        spinnerField.loadValues(fieldWrapper.getValue());
        // Registered under its own name and the parent name, which can be null. MySpinnerWatcher
        // looks spinners up by these names, so this must happen before any selection fires.
        spinnerManager.startManaging(spinnerField, fieldName, parentFieldName);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 1);
        futureRunnables.add(new SpinnerRunnable(spinner, element, fieldWrapper));

        return spinnerLayout;
    }

    private View inflateCheckbox(Field fieldWrapper, Element element, LayoutInflater inflater) {
        View v = inflater.inflate(R.layout.field_checkbox, null);
        initLabel(v, fieldWrapper);

        ElementCheckBox checkbox = (ElementCheckBox) v.findViewById(R.id.checkbox);
        // The checkbox reads and writes the field's value through the shared element.
        checkbox.setElement(element);
        return v;
    }

    /**
     * Builds one radio button per configured button and checks the initial one. Button ids are
     * their list positions, so rbg.check(idx) selects by position.
     */
    private View inflateRadioGroup(Field fieldWrapper, Element element, LayoutInflater inflater) {
        View v = inflater.inflate(R.layout.field_radio_group, null);
        RadioButtonGroup rbg = (RadioButtonGroup) v.findViewById(R.id.radioGroup);
        initLabel(v, fieldWrapper);
        try {
            RadioGroup rgwrapper = new RadioGroup(fieldWrapper.getJson());
            int i = 0;
            int idx = 0;
            for (RadioGroup.Button b : rgwrapper.getButtons()) {
                RadioButton radioButton = new RadioButton(currentContext);
                radioButton.setId(i);
                radioButton.setText(b.getLabel());
                // Each listener knows its button's position, so a check stores that button's
                // valueWhenChecked.
                radioButton.setOnCheckedChangeListener(new RadioGroupButtonListener(rgwrapper, i, element));
                rbg.addView(radioButton, new android.widget.RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                i++;
            }
            // A stored value that matches a button's valueWhenChecked overrides the default. For
            // example, with buttons valued "a", "b" and "c", the value "b" gives index 1. An empty
            // value or an unmatched "z" keeps the default.
            idx = rgwrapper.getDefaultSelection();
            String currentValue = rgwrapper.getValue();
            if (currentValue.length() > 0) {
                int j = 0;
                for (RadioGroup.Button b : rgwrapper.getButtons()) {
                    if (currentValue.equals(b.getValueWhenChecked())) {
                        idx = j;
                        break;
                    }
                    j++;
                }
            }
            // The listeners are already attached, so this initial check also stores the value
            // through the element, whose change observer is set only after inflation.
            rbg.check(idx);
        } catch (JSONException jsx) {
            // On a JSON error, the stack trace is printed and the partly built view is still
            // returned.
            jsx.printStackTrace();
        }

        return v;
    }

    /**
     * Per-button listener that writes the chosen button's value into the element.
     */
    private final class RadioGroupButtonListener implements CompoundButton.OnCheckedChangeListener {
        private RadioGroup rgwrapper = null;
        private int idx = -1;
        private Element element = null;

        public RadioGroupButtonListener(RadioGroup rgwrapper, int idx, Element element) {
            this.rgwrapper = rgwrapper;
            this.idx = idx;
            this.element = element;
        }

        @Override
        public void onCheckedChanged(CompoundButton button, boolean checked) {
            // Only the button being checked writes its value; the one being unchecked is ignored.
            if (checked) {
                try {
                    element.setValue(rgwrapper.getButtonAt(idx).getValueWhenChecked());
                } catch (JSONException jsx) {
                    Log.w(TAG, jsx);
                }
            }
        }
    }

    /**
     * The label and input text are filled from the field before the picker is bound to the
     * element.
     */
    private View inflateDatetime(Field fieldWrapper, Element element, LayoutInflater inflater) {
        View v = inflater.inflate(R.layout.field_datetime, null);
        initLabelAndInput(v, fieldWrapper);

        ElementDateTimePicker picker = (ElementDateTimePicker) v.findViewById(R.id.input);
        picker.setElement(element);

        return v;
    }

    private View inflatePhoto(Field fieldWrapper, Element element, LayoutInflater inflater) {
        View v = inflater.inflate(R.layout.field_photo, null);
        initLabel(v, fieldWrapper);

        ImageElementLayout imageLayout = (ImageElementLayout) v.findViewById(R.id.photo);
        // Uses the casebook held by CasebookLoader, not the one set on this engine.
        imageLayout.setElement(CasebookLoader.getCasebook(), element);
        imageLayout.registerCallbacks(evidenceCallbacks);

        return v;
    }

    private View inflateGeoMap(Field fieldWrapper, Element element, LayoutInflater inflater) {
        View v = inflater.inflate(R.layout.field_geomap, null);
        initLabel(v, fieldWrapper);

        ImageElementLayout imageLayout = (ImageElementLayout) v.findViewById(R.id.photo);
        // Shares the photo view id and binding with inflatePhoto. Only the layout differs.
        imageLayout.setElement(CasebookLoader.getCasebook(), element);
        imageLayout.registerCallbacks(evidenceCallbacks);

        return v;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return this.location;
    }

    private View inflateLocation(Field fieldWrapper, Element element, LayoutInflater inflater) {
        // Built like a single-line input with a deferred text watcher, and also remembered for
        // geolocation linking.
        LocationField v = (LocationField) inflater.inflate(R.layout.field_location, null);
        initLabelAndInput(v, fieldWrapper);
        final EditText et = (EditText) v.findViewById(R.id.input);

        Input iwrapper = new Input(fieldWrapper.getJson());
        et.setInputType(iwrapper.getInputType());

        futureRunnables.add(new Runnable() {
            @Override
            public void run() {
                et.addTextChangedListener(new MyTextWatcher(element));
            }
        });

        // Remembered so that a geolocation field inflated after it in the same form can be linked
        // to it. A geolocation field inflated before any location field of its form is not linked.
        locationField = v;

        return v;
    }

    /**
     * The accuracy label is drawn at the label size divided by 1.2. For example, 18 gives 15 dip.
     * The coordinate values use the input size.
     */
    private View inflateGeolocation(Field fieldWrapper, Element element, LayoutInflater inflater) {
        View v = inflater.inflate(R.layout.field_geolocation, null);
        initLabel(v, fieldWrapper);
        TextView tlat = (TextView) v.findViewById(R.id.latitude);
        tlat.setTextSize(TypedValue.COMPLEX_UNIT_DIP, inputTextSize);
        TextView tlon = (TextView) v.findViewById(R.id.longitude);
        tlon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, inputTextSize);
        TextView tacc = (TextView) v.findViewById(R.id.accuracyLabel);
        tacc.setTextSize(TypedValue.COMPLEX_UNIT_DIP, labelTextSize / 1.2f);
        tacc = (TextView) v.findViewById(R.id.accuracy);
        tacc.setTextSize(TypedValue.COMPLEX_UNIT_DIP, inputTextSize);

        ElementGeoLocation geo = (ElementGeoLocation) v.findViewById(R.id.geolocation);
        geo.setElement(element);

        if (locationField != null) {
            // Links to the nearest location field inflated earlier in this form, since
            // locationField is reset at the start of each inflateForm.
            locationField.setGeoLocationElement(geo);
        }

        return v;
    }

    private View inflateMGRS(Field fieldWrapper, Element element, LayoutInflater inflater) {
        View v = inflater.inflate(R.layout.field_mgrs, null);
        initLabel(v, fieldWrapper);
        // All four MGRS parts use the input text size.
        TextView tt = (TextView) v.findViewById(R.id.gzd);
        tt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, inputTextSize);
        tt = (TextView) v.findViewById(R.id.sqId);
        tt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, inputTextSize);
        tt = (TextView) v.findViewById(R.id.easting);
        tt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, inputTextSize);
        tt = (TextView) v.findViewById(R.id.northing);
        tt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, inputTextSize);

        ElementMGRS mgrs = (ElementMGRS) v.findViewById(R.id.mgrs);
        mgrs.setElement(element);

        return v;
    }

    private View inflateEasel(Field fieldWrapper, Element element, LayoutInflater inflater) {
        View v = inflater.inflate(R.layout.field_easel, null);
        initLabel(v, fieldWrapper);

        // The easel view is bound the same way as photos, through the CasebookLoader casebook and
        // the evidence callbacks.
        EaselLayout imageLayout = (EaselLayout) v.findViewById(R.id.diagram);
        imageLayout.setElement(CasebookLoader.getCasebook(), element);
        imageLayout.registerCallbacks(evidenceCallbacks);
        return v;
    }

    private void initLabelAndInput(View view, Field fieldWrapper) {
        initLabel(view, fieldWrapper);
        initInput(view, fieldWrapper);
    }

    /**
     * Runs queued work in insertion order and then clears the queue, so each runnable runs once.
     * It is called at the end of the form fade-in and after each repeater item is inflated.
     */
    private void theFutureIsNow() {
        for (Runnable r : futureRunnables) {
            r.run();
        }
        futureRunnables.clear();
    }

    /**
     * The view must contain a TextView with the label id. The text size is the plain label size,
     * unlike the scaled header sizes.
     */
    private void initLabel(View view, String label) {
        TextView tv = (TextView) view.findViewById(R.id.label);
        tv.setText(label);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, labelTextSize);
    }

    private void initLabel(View view, Field fieldWrapper) {
        initLabel(view, fieldWrapper.getLabel());
    }

    /**
     * The input id view is treated as a TextView and gets the stored value as its initial text.
     */
    private void initInput(View view, Field fieldWrapper) {
        TextView tv = (TextView) view.findViewById(R.id.input);
        tv.setText(fieldWrapper.getValue());
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, inputTextSize);
    }

    /**
     * Returns null when no casebook has been set.
     */
    public PicklistValues getPicklistValues() {
        if (casebook != null) {
            return casebook.getPicklist();
        }
        return null;
    }

    /**
     * On release, the spinner takes focus and performs a click, and the event is consumed. Because
     * focusableInTouchMode is set, a tap would otherwise only take focus. Other actions are left
     * to default handling.
     */
    private final class MySpinnerTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                v.requestFocus();
                v.performClick();
                return true;
            }
            return false;
        }
    }


    /**
     * Handles a spinner selection. It stores the selected value in the element and the selected
     * code in the field JSON, then reloads every child spinner with that code as its parent code.
     */
    private final class MySpinnerWatcher implements AdapterView.OnItemSelectedListener {
        private Element elem = null;
        private Field fieldWrapper = null;

        public MySpinnerWatcher(Element elem, Field fieldWrapper) {
            this.elem = elem;
            this.fieldWrapper = fieldWrapper;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            String fieldName = fieldWrapper.getQualifiedName();
            // The spinner must be managed under its qualified name, which inflateSpinner does
            // before this listener is attached.
            SpinnerField field = spinnerManager.get(fieldName);
            String value = field.getValueForIndex(position);
            String code = field.getCodeForIndex(position);

            try {
                elem.setValue(value);
                // store code as well
                fieldWrapper.getJson().put("code", code);
            } catch (JSONException jsx) {
                Log.w(TAG, jsx);
            }
            // A null list means the spinner has no children. Each child reloads using its own
            // current value, and a failure in one child is logged while the others still reload.
            List<SpinnerField> fields = spinnerManager.getChildren(fieldName);
            if (fields != null) {
                for (SpinnerField f : fields) {
                    try {
                        f.setParentCode(code);
                        f.loadValues(f.getField().getValue());
                    } catch (Exception ex) {
                        Log.w(TAG, ex);
                    }
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Writes the trimmed text into the element on every change. For example, "  ab " is stored as
     * "ab", and a null sequence is stored as an empty string.
     */
    private final class MyTextWatcher implements TextWatcher {

        private Element mElement = null;

        public MyTextWatcher(Element element) {
            mElement = element;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s == null) s = "";
            String val = s.toString().trim();
            mElement.setValue(val);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }


    /**
     * Shows the repeater options menu for one item. Positions 0 to 3 map to insert before, delete,
     * append and clone after, so the order of the options array must match. Inserts are blocked at
     * the maximum and deletes at the minimum, each with a toast.
     */
    private class RepeaterButtonListener implements View.OnClickListener {
        private RepeaterController controller = null;
        private ViewGroup item = null;

        public RepeaterButtonListener(RepeaterController controller, ViewGroup item) {
            this.controller = controller;
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            new AlertDialog.Builder(currentContext)
                    .setTitle(R.string.formengine_repeater_options)
                    .setItems(R.array.repeater_options, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                switch (which) {
                                    case 0:
                                        if (controller.canInsert()) {
                                            controller.insertItem(item);
                                        } else {
                                            showToast(R.string.formengine_repeater_reached_max);
                                        }
                                        break;
                                    case 1:
                                        if (controller.canDelete()) {
                                            deleteWithPrompt();
                                        } else {
                                            showToast(R.string.formengine_repeater_reached_min);
                                        }
                                        break;
                                    case 2:
                                        if (controller.canInsert()) {
                                            controller.insertItemAtBottom();
                                        } else {
                                            showToast(R.string.formengine_repeater_reached_max);
                                        }
                                        break;
                                    case 3:
                                        if (controller.canInsert()) {
                                            controller.cloneItem(item);
                                        } else {
                                            showToast(R.string.formengine_repeater_reached_max);
                                        }
                                        break;
                                }
                            } catch (Exception ex) {
                                showToast(R.string.general_app_error);
                                Log.w(TAG, ex);
                            }
                        }
                    })
                    .show();
        }

        /**
         * Only the positive button deletes. The negative button just closes the dialog.
         */
        private void deleteWithPrompt() {
            new AlertDialog.Builder(currentContext)
                    .setTitle(R.string.formengine_repeater_confirm_delete_title)
                    .setMessage(R.string.formengine_repeater_confirm_delete)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                controller.deleteItem(item);
                            } catch (Exception ex) {
                                showToast(R.string.general_app_error);
                                Log.w(TAG, ex);
                            }
                        }
                    })
                    .setNegativeButton(R.string.no, null)
                    .show();
        }

        private void showToast(int idmsg) {
            Toast.makeText(currentContext, idmsg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Forwards the form's destruction to the script handler.
     */
    public void onFormDestroy(Form form) {
        scriptHandler.handleOnFormDestroy(form);
    }

    /**
     * Unregisters the form's fields from scripts by form name and stops managing its spinners. The
     * views themselves are left as they are.
     */
    public void deflateForm(Form form) {
        scriptHandler.unregisterFields(form.getName());
        spinnerManager.stopManaging(form);
    }

    /**
     * Keeps a repeater's JSON elements and its child views in the same order, so a view's index is
     * also its element index. itemId only grows, which keeps generated names unique. For example,
     * after items 0, 1 and 2, deleting item 1 and inserting gives item 3.
     */
    private class RepeaterController {
        private Repeater repeater = null;
        private ViewGroup parent = null;
        private int itemId = 0;

        public RepeaterController(Repeater repeaterWrapper, ViewGroup container) {
            this.repeater = repeaterWrapper;
            this.parent = container;
        }

        public int getItemIndex(View child) {
            return parent.indexOfChild(child);
        }

        public int getItemCount() {
            return parent.getChildCount();
        }

        /**
         * A maximum of -1 means unlimited. For example, with a maximum of 3 and 3 items, no insert
         * is allowed.
         */
        public boolean canInsert() {
            if (repeater.getMaxItems() == -1) {
                return true;
            }
            return getItemCount() < repeater.getMaxItems();
        }

        /**
         * For example, with a minimum of 1 and 1 item, deleting is refused.
         */
        public boolean canDelete() {
            return getItemCount() > repeater.getMinItems();
        }

        private int getNewId() {
            return itemId++;
        }

        /**
         * Names the element's fields with a bracketed id, such as "people[4]", inflates it, and
         * then runs the deferred queue so the new item's listeners and script registrations are
         * active at once.
         */
        public void inflateItem(int index, boolean scrollToItem) throws Exception {
            JSONObject item = repeater.getElements().getJSONObject(index);
            // Locale.US keeps the index written in ASCII digits whatever the device locale is.
            Form.generateQualifiedNames(item, String.format(Locale.US, "%s[%d]", repeater.getQualifiedName(), getNewId()));
            FormEngine.this.inflateRepeaterItem(repeater, index, item, parent, scrollToItem);
            theFutureIsNow();
        }

        public void inflateItem1(int index, boolean scrollToItem) throws Exception {
            JSONObject item = repeater.getElements().getJSONObject(index);
            Form.generateQualifiedNames(item, String.format(Locale.US, "%s[%d]", repeater.getQualifiedName(), getNewId()));
            FormEngine.this.inflateRepeaterItem(repeater, index, item, parent, scrollToItem);
        }

        /**
         * Changes only the JSON list. Callers add the matching view afterwards, or inflateRepeater
         * inflates all elements later.
         */
        public void insertItem(JSONObject item, int at) throws Exception {
            repeater.insertElement(item, at);
        }

        /**
         * Inserts a prototype at the current item's index, which pushes the current item down,
         * then builds its view there and scrolls to it.
         */
        public void insertItem(View currentItem) throws Exception {
            int at = getItemIndex(currentItem);
            JSONObject prototype = repeater.getPrototype();
            insertItem(prototype, at);
            casebook.setDirty();
            inflateItem(at, true);
        }

        /**
         * Removes the element and the view at the same index, keeping both lists aligned.
         */
        public void deleteItem(View childView) throws Exception {
            int at = getItemIndex(childView);
            repeater.removeElement(at);
            parent.removeViewAt(at);
            casebook.setDirty();
        }

        /**
         * Appends at the end. The item count equals the element count while both lists stay
         * aligned.
         */
        public void insertItemAtBottom() throws Exception {
            int at = getItemCount();
            JSONObject prototype = repeater.getPrototype();
            insertItem(prototype, at);
            inflateItem(at, true);
            casebook.setDirty();
        }

        /**
         * Deep-copies the current element, flags every field object in the copy through Mod, and
         * places the copy directly after the original.
         */
        public void cloneItem(View currentItem) throws Exception {
            int at = getItemIndex(currentItem);
            JSONObject original = (JSONObject) repeater.getElements().get(at);
            JSONObject prototypeClone = Utilities.cloneJson(original);
            Utilities.modJsonTree(prototypeClone, "type", "field", null, new Mod());
            insertItem(prototypeClone, at + 1);
            inflateItem(at + 1, true);
            casebook.setDirty();
        }

        public void cloneItem1(View currentItem) throws Exception {
            int at = getItemIndex(currentItem);
            JSONObject original = (JSONObject) repeater.getElements().get(at);
            JSONObject prototypeClone = Utilities.cloneJson(original);
            Utilities.searchJsonTree(original, "type", "field", null, new Utilities.JsonObjectListener() {
                @Override
                public boolean onObjectFound(final JSONObject jsonObject) throws JSONException {
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                jsonObject.put("is_clone", true);
                            } catch (JSONException e) {
                                Log.w(TAG, e);
                            }
                        }
                    });
                    return true;
                }
            });
            insertItem(prototypeClone, at + 1);
            inflateItem(at + 1, true);
        }

        /**
         * For each object matched in the clone, queues a runnable that sets is_clone to true and
         * is_data_cloned to false, instead of editing the object while the tree is being searched.
         */
        class Mod extends Utilities.JsonModListener {
            @Override
            public boolean onObjectFound(final JSONObject jsonObject, Queue<Runnable> resultQueue) throws JSONException {
                resultQueue.offer(new Runnable() {
                    public void run() {
                        try {
                            jsonObject.put("is_clone", true);
                            jsonObject.put("is_data_cloned", false);
                        } catch (JSONException e) {
                            Log.w(TAG, e);
                        }
                    }
                });
                return true;
            }
        }
    }
}
