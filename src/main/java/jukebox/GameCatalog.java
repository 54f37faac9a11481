/*
 * A table of game codes; CMIDlet builds purchase-link property keys from row 0.
 */
package jukebox;

interface GameCatalog {
    String[][] gameCodes = {{"MBRC", "PSOL", "MHMP", "MMN"}, {"MNBO", "MD3D", "BBRK", "BUBA", "ASP3", "RLCH", "RKRT"}};
}
