package com.ixlerel.dev14624.app1071807;

/**
 * Empty final class with no fields, methods or behaviour.
 */
public final class PlaceholderHelper {}
