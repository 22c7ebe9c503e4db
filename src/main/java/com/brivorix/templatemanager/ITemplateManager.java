/*
 * Lists and opens templates by relative path, as AssetTemplateManager does.
 */
package com.brivorix.templatemanager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public interface ITemplateManager {
    File[] list(String path) throws IOException;
    InputStream open(String path) throws IOException;
}
