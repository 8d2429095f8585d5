package com.ibm.oslc.query.parser.where;

/**
 * Token literal values and constants.
 */
public interface OslcWhereParserConstants {

  /** End of File. */
  int EOF = 0;
  /** RegularExpression Id. */
  int SPACE = 4;
  /** RegularExpression Id. */
  int WILDCARD = 5;
  /** RegularExpression Id. */
  int COMPARISON_OP = 6;
  /** RegularExpression Id. */
  int IN_OP = 7;
  /** RegularExpression Id. */
  int AND = 8;
  /** RegularExpression Id. */
  int VALUE = 9;
  /** RegularExpression Id. */
  int IDENTIFIER = 10;
  /** RegularExpression Id. */
  int LITERAL_SUFFIX = 15;
  /** RegularExpression Id. */
  int LBRACE = 27;
  /** RegularExpression Id. */
  int RBRACE = 28;
  /** RegularExpression Id. */
  int LBRACKET = 29;
  /** RegularExpression Id. */
  int COMMA = 30;
  /** RegularExpression Id. */
  int RBRACKET = 31;

  /** Lexical state. */
  int DEFAULT = 0;

  /** Literal token values. */
  String[] tokenImage = {
    "<EOF>",
    "\"\\t\"",
    "\"\\n\"",
    "\"\\r\"",
    "\" \"",
    "\"*\"",
    "<COMPARISON_OP>",
    "<IN_OP>",
    "<AND>",
    "<VALUE>",
    "<IDENTIFIER>",
    "<TOKEN_11>",
    "<TOKEN_12>",
    "<TOKEN_13>",
    "<TOKEN_14>",
    "<LITERAL_SUFFIX>",
    "<TOKEN_16>",
    "<TOKEN_17>",
    "<TOKEN_18>",
    "<TOKEN_19>",
    "<TOKEN_20>",
    "<TOKEN_21>",
    "<TOKEN_22>",
    "<TOKEN_23>",
    "<TOKEN_24>",
    "<TOKEN_25>",
    "<TOKEN_26>",
    "\"{\"",
    "\"}\"",
    "\"[\"",
    "\",\"",
    "\"]\"",
  };

}
