/*
 * Shared integer codes for modelling: model format number, layout kinds, relation styles, relation
 * routing types, CROW_SIZE and four side codes.
 */
package com.ixdezo.gui.modelling;

public interface ModellingConstants {

    int MODEL_FORMAT_VERSION = 5;

    int LAYOUT_STACKED = 1;
    int LAYOUT_GRID = 2;
    int LAYOUT_ROUTE_RELATIONS = 3;

    int REL_STYLE_CROW = 1;
    int REL_STYLE_UML = 2;

    // Relation routing types
    int ROUTING_TYPE_STRAIGHT = 0;
    int ROUTING_TYPE_STRAIGHT_CENTERED = 1;
    int ROUTING_TYPE_PATH = 3;

    int CROW_SIZE = 16;

    byte LEFT = 1;
    byte RIGHT = 2;
    byte TOP = 3;
    byte BOTTOM = 4;

}
