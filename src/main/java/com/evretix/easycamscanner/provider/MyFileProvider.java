package com.evretix.easycamscanner.provider;

import c.h.d.b;

/**
 * Declares no members; all behaviour comes from the superclass.
 */
public final class MyFileProvider extends b {
}
