/*
 * Declares an empty abstract class in the dex package, with no members.
 */
package org.fenravik.app.dex;

public abstract class DexPlaceholder {}
