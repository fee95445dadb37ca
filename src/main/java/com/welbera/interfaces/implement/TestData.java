/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.welbera.interfaces.implement;

class TestData {

}
