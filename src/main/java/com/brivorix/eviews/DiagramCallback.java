package com.brivorix.eviews;

/**
 * Diagram editor callback interface
 * 
 */
public interface DiagramCallback {

	/**
	 * Callback after the diagram editor has initialized
	 */
	public void editorReady();

	/**
	 * Callback to display the diagram. Unlike saveDiagram, it carries no data.
	 */
	public void showDiagram();

	/**
	 * Callback for when the diagram needs to be saved
	 */
	public void saveDiagram(String guid, byte diagramData[]);
}
