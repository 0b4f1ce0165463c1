/*
 * An empty abstract base class with no members or behaviour.
 */
package org.fenravik.app.dex;

public abstract class DexAbstractHolder {}
