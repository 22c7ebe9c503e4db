/*
 * Read access to a field reference's ref and context strings.
 */
package com.brivorix.jsonwrappers;

public interface IFieldReference {
	public String getRef();

	public String getContext();
}
