/*
 * Declares a final class with an empty body, so it holds no constants.
 */
package com.example.leddemo;

public final class Manifest {
}
