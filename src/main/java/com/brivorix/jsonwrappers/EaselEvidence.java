/*
 * Photo evidence whose no-argument save moves the data file into app storage, deleting the
 * external source.
 */
package com.brivorix.jsonwrappers;

import java.io.IOException;

import org.json.JSONException;

public class EaselEvidence extends PhotoEvidence {
	
	public EaselEvidence(Casebook casebook) {
		super(casebook);
	}

	public EaselEvidence(String filename) throws IOException, JSONException {
		super(filename);
	}
	
	@Override
	public void save() {
		super.save(true);
	}

}
