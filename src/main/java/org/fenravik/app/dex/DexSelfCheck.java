/*
 * Declares an empty package-private final class with no members.
 */
package org.fenravik.app.dex;

final class DexSelfCheck {
}
