package com.valneza.data.model.type;

/**
 * A user's gender. The ordinal is the code the server sends and stores: 0 not set, 1 male,
 * 2 female, so the order of the constants must not change.
 */
public enum Gender {
    UNSET,
    MALE,
    FEMALE
}
