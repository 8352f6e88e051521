/*
 * Empty package-private class with no fields or methods.
 */
package com.torvovo.applica.models;

class Source_details {
}
