package com.torvovo.applica.models;

/**
 * Part of the AmberStudents listing; no member of it is read, so it carries no fields.
 */
class Route {
}
