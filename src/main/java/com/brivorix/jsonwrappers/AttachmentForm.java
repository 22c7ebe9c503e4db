package com.brivorix.jsonwrappers;

import com.brivorix.Utilities;
import com.brivorix.formengine.FieldTypes;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A wrapper object for a Attachment form object. This specializes the Form object
 */
public class AttachmentForm extends Form {
	private static final String TAG = AttachmentForm.class.getSimpleName();
	
	private JSONObject evidenceField = null;
	private DigitalEvidence mAttachment = null;
	
	public AttachmentForm(String filePath) throws IOException, JSONException {
		super(filePath);
		init();
	}
	
	public AttachmentForm(InputStream is, String atmDir) throws IOException, JSONException {
		super(is, atmDir);
		init();
	}
	
	/**
	 * Removes the attachment stored in this form
	 */
	public boolean delete() {
		// No attachment means there is nothing on disk, and that counts as success.
		if(mAttachment == null)
			return true; // nothing to delete then
		
		// The file reference is cleared from the form before the evidence files are removed.
		// mAttachment itself is kept. A form without an evidence field has no reference to clear.
		if(evidenceField != null)
			evidenceField.remove("value");
		return mAttachment.delete();
	}

	/**
	 * Returns the attachment parsed from the evidence field of this form
	 */
	public DigitalEvidence getAttachment() {
		return mAttachment;
	}
	
	/**
	 * Stores the attachment file ref in the value field of the evidence control within this form
	 * @param attachment the evidence to attach
	 */
	public void setAttachment(DigitalEvidence attachment) {
		this.mAttachment = attachment;
		// attachment must be non-null. The form guid follows the evidence guid so that description
		// lookups by guid match it.
		setGuid(attachment.getGuid());
		try {
			// Without an evidence field, only the guid is stored.
			if(evidenceField != null)
				evidenceField.put("value", this.mAttachment.getFileName());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Attempts to extract the field type of the first AttachmentField in this Form.
	 * @return The field type specified in the atm, such as 'Photo' or 'Easel Photo'
	 */
	public String getEvidenceType() throws JSONException {
		return evidenceField == null ? null : evidenceField.optString("field_type");
	}
	
	/**
	 * @return an empty string if form does not have evidence, otherwise, the path of the evidence attached to this form
	 */
	public String getEvidenceFileName() {
		return evidenceField == null ? "" : evidenceField.optString("value");
	}
	
	public Boolean hasEvidence() throws JSONException {
		String fileName = getEvidenceFileName();
		// An empty name means there is no evidence field or no value. Otherwise the referenced
		// file must exist.
		if(fileName.length() == 0) return false;
		File f = new File(fileName);
		return f.exists();
	}

	/**
	 * Establish a link with an on disk media evidence file
	 * 
	 * @param fileName
	 *            full path to the evidence file
	 * @throws JSONException
	 */
	public void setEvidenceFileName(String fileName) throws JSONException, IOException {
		if (evidenceField != null) {
			evidenceField.put("value", fileName);
			// Re-parses the attachment from the new value. Non-photo field types leave the
			// previous mAttachment in place.
			setEvidenceFromField(evidenceField);
			if(this.mAttachment != null) {
				setGuid(this.mAttachment.getGuid());
			}
		}
	}
	
	/**
	 * Returns "" when no guid is set.
	 */
	public String getGuid(){
		return getJsonObject().optString("guid");
	}
	
	public void setGuid(String guid){
		try {
			getJsonObject().put("guid", guid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public String getDescription() throws JSONException{
		return getGuid() != null ? JSONUtils.getEvidenceDescription(getGuid(), getJsonObject()) : null;
	}
	
	public void setDescription(String desc) throws JSONException{
		if(getGuid() != null)
			JSONUtils.setEvidenceDescription(getGuid(), desc, getJsonObject());
	}
	
	private void init() throws JSONException {
		// Records the attachment_element field and builds its attachment from the stored value.
		Utilities.searchJsonTree(this.getJsonObject(), "attachment_element", true, null, new Utilities.JsonObjectListener() {
			@Override
			public boolean onObjectFound(JSONObject json) throws JSONException {
				evidenceField = json;
				setEvidenceFromField(json);
				return false;
			}
		});
		// A blank evidence guid does not overwrite the form's own guid.
		if (this.mAttachment != null && this.mAttachment.getGuid().trim().length() > 0)
			setGuid(this.mAttachment.getGuid());
	}

	private void setEvidenceFromField(JSONObject json) throws JSONException {
		// Only photo-like field types build an attachment. For other types mAttachment keeps its
		// current value.
		switch (FieldTypes.getFieldType(json.optString("field_type"))) {
		case PHOTO:
		case AMD_IMAGE:
		case EASEL_IMAGE:
			try {
				String evidencePath = json.optString("value");
				// An empty value means no file is attached yet, so no evidence object is built.
				if(evidencePath.length() > 0)
					this.mAttachment = new PhotoEvidence(evidencePath);
			} catch (IOException e) {
				// An unreadable evidence file leaves mAttachment unchanged instead of failing the
				// whole form.
				e.printStackTrace();
			}
			break;
		}
	}
}
