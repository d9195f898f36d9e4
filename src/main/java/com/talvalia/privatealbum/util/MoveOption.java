/*
 * Single-value option for FileImporter; any other value, including null, keeps the source.
 */
package com.talvalia.privatealbum.util;

/**
 * How FileImporter treats the source file: MOVE deletes it once it is copied.
 */
public enum MoveOption {
    MOVE
}
