/*
 * Loads a whole file as UTF-8 text, applies replacements in memory in call order, and saves only
 * when write() is called; replace returns the editor so calls can chain.
 */
package com.esri.arcgis.portal.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Replaces the markers of a template file in place. */
public class TemplateEditor
{
    private final Path path;
    private String content;

    public TemplateEditor(String path) throws IOException
    {
        this.path = Paths.get(path);
        this.content = new String(Files.readAllBytes(this.path), StandardCharsets.UTF_8);
    }

    public TemplateEditor replace(String marker, String value)
    {
        // Replaces every occurrence literally, not as a regular expression.
        content = content.replace(marker, value);
        return this;
    }

    public void write() throws IOException
    {
        Files.write(path, content.getBytes(StandardCharsets.UTF_8));
    }
}
