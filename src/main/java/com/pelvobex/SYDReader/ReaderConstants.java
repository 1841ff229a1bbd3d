/*
 * Declares an empty final class that has no fields or methods.
 */
package com.pelvobex.SYDReader;

public final class ReaderConstants {
}
