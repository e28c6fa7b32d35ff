/*
 * The same logger as L, under the second name that the in-app message and icon actors use.
 */
package io.repro.android;

public class L_2 extends L {
}
