/*
 * Defines a fixed set of three constants, Trail, Sale and Base, with no fields or methods.
 */
package com.example.iaplibrary.model;

public enum TypeSub {
    Trail, Sale, Base
}
