/*
 * Subclass of FileProvider that adds no behaviour, giving the provider its own class name.
 */
package com.evretix.easycamscanner.provider;

import androidx.core.content.FileProvider;

public final class MyFileProvider extends FileProvider {
}
