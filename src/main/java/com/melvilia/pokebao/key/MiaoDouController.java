/*
 * Declares an empty class with no fields or methods.
 */
package com.melvilia.pokebao.key;

public class MiaoDouController {
}
