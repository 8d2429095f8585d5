package com.ibm.oslc.query.parser.where;

/**
 * Describes the input token stream.
 */
public class Token implements java.io.Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * An integer that describes the kind of this token.  This numbering
   * system is determined by JavaCCParser, and a table of these numbers is
   * stored in the file ...Constants.java.
   */
  public int kind;

  /** The line number of the first character of this Token. */
  public int beginLine;
  /** The column number of the first character of this Token. */
  public int beginColumn;
  /** The line number of the last character of this Token. */
  public int endLine;
  /** The column number of the last character of this Token. */
  public int endColumn;

  /**
   * The string image of the token.
   */
  public String image;

  /**
   * A reference to the next regular (non-special) token from the input
   * stream.
   */
  public Token next;

  /**
   * This field is used to access special tokens that occur prior to this
   * token, but after the immediately preceding regular (non-special) token.
   */
  public Token specialToken;

  /**
   * Constructs a new token for the specified kind.
   */
  public Token(int kind)
  {
    this.kind = kind;
  }

  /**
   * Returns a new Token object, by default.
   */
  public static Token newToken(int ofKind)
  {
    switch(ofKind)
    {
      default : return new Token(ofKind);
    }
  }

}
