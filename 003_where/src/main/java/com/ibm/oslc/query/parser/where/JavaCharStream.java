/*
 * Reads characters from a Reader for the where-clause tokenizer, turns backslash-u escapes with
 * four hex digits into the character they name, and records the line and column of each character.
 * Raw input arrives in chunks of up to 4096 into nextCharBuf. Decoded characters go into a
 * circular buffer with parallel line and column arrays. BeginToken marks where a token starts and
 * the token ends at bufpos. backup pushes characters back, counted in inBuf, and readChar replays
 * those before reading new input. The buffer grows by 2048 when writing would overwrite the start
 * of the current token.
 */
package com.ibm.oslc.query.parser.where;

/**
 * An implementation of interface CharStream, where the stream is assumed to
 * contain only ASCII characters (with java-like unicode escape processing).
 */
public class JavaCharStream
{
  /** Whether parser is static. */
  public static final boolean staticFlag = false;

  /**
   * Maps a hex digit of either case to 0 to 15, so 'B' gives 11. Any other character throws
   * IOException, which readChar turns into an Error about an invalid escape.
   */
  static final int hexval(char c) throws java.io.IOException {
    switch(c)
    {
       case '0' :
          return 0;
       case '1' :
          return 1;
       case '2' :
          return 2;
       case '3' :
          return 3;
       case '4' :
          return 4;
       case '5' :
          return 5;
       case '6' :
          return 6;
       case '7' :
          return 7;
       case '8' :
          return 8;
       case '9' :
          return 9;

       case 'a' :
       case 'A' :
          return 10;
       case 'b' :
       case 'B' :
          return 11;
       case 'c' :
       case 'C' :
          return 12;
       case 'd' :
       case 'D' :
          return 13;
       case 'e' :
       case 'E' :
          return 14;
       case 'f' :
       case 'F' :
          return 15;
    }

    throw new java.io.IOException(); // Should never come here
  }

/** Position in buffer. */
  public int bufpos = -1;
  /**
   * bufsize is the length of the circular buffer, and available is the index at which readChar
   * must call AdjustBuffSize before writing. tokenBegin is the slot where the current token
   * starts.
   */
  int bufsize;
  int available;
  int tokenBegin;
  /**
   * bufline[i] and bufcolumn[i] hold the line and column of buffer[i].
   */
  protected int bufline[];
  protected int bufcolumn[];

  protected int column = 0;
  protected int line = 1;

  protected boolean prevCharIsCR = false;
  protected boolean prevCharIsLF = false;

  protected java.io.Reader inputStream;

  /**
   * nextCharBuf holds raw input: nextCharInd is the last slot handed out and maxNextCharInd the
   * number of slots filled. inBuf counts characters pushed back by backup that are still waiting
   * to be replayed.
   */
  protected char[] nextCharBuf;
  protected char[] buffer;
  protected int maxNextCharInd = 0;
  protected int nextCharInd = -1;
  protected int inBuf = 0;
  protected int tabSize = 8;

  /**
   * Makes all three arrays 2048 longer and moves the current token to index 0. With wrapAround the
   * token runs from tokenBegin to the end and carries on from 0 to bufpos-1, so both pieces are
   * copied in order. For example, bufsize 4096, tokenBegin 4000 and bufpos 50 copies 96 and then
   * 50 characters, and bufpos becomes 146. Without wrapAround only the tail from tokenBegin is
   * copied, and bufpos moves down by tokenBegin.
   */
  protected void ExpandBuff(boolean wrapAround)
  {
    char[] newbuffer = new char[bufsize + 2048];
    int newbufline[] = new int[bufsize + 2048];
    int newbufcolumn[] = new int[bufsize + 2048];

    try
    {
      if (wrapAround)
      {
        System.arraycopy(buffer, tokenBegin, newbuffer, 0, bufsize - tokenBegin);
        System.arraycopy(buffer, 0, newbuffer, bufsize - tokenBegin, bufpos);
        buffer = newbuffer;

        System.arraycopy(bufline, tokenBegin, newbufline, 0, bufsize - tokenBegin);
        System.arraycopy(bufline, 0, newbufline, bufsize - tokenBegin, bufpos);
        bufline = newbufline;

        System.arraycopy(bufcolumn, tokenBegin, newbufcolumn, 0, bufsize - tokenBegin);
        System.arraycopy(bufcolumn, 0, newbufcolumn, bufsize - tokenBegin, bufpos);
        bufcolumn = newbufcolumn;

        bufpos += (bufsize - tokenBegin);
      }
      else
      {
        System.arraycopy(buffer, tokenBegin, newbuffer, 0, bufsize - tokenBegin);
        buffer = newbuffer;

        System.arraycopy(bufline, tokenBegin, newbufline, 0, bufsize - tokenBegin);
        bufline = newbufline;

        System.arraycopy(bufcolumn, tokenBegin, newbufcolumn, 0, bufsize - tokenBegin);
        bufcolumn = newbufcolumn;

        bufpos -= tokenBegin;
      }
    }
    catch (Throwable t)
    {
      throw new Error(t.getMessage());
    }

    // The whole enlarged buffer becomes writable, and the token now starts at 0.
    available = (bufsize += 2048);
    tokenBegin = 0;
  }

  /**
   * Reads more raw input after maxNextCharInd. At end of input it closes the reader and throws
   * IOException.
   */
  protected void FillBuff() throws java.io.IOException
  {
    int i;
    // A full chunk buffer starts again at 0, because ReadByte calls this only after every
    // character already read has been handed out.
    if (maxNextCharInd == 4096)
      maxNextCharInd = nextCharInd = 0;

    try {
      if ((i = inputStream.read(nextCharBuf, maxNextCharInd,
                                          4096 - maxNextCharInd)) == -1)
      {
        inputStream.close();
        throw new java.io.IOException();
      }
      else
         maxNextCharInd += i;
      return;
    }
    catch(java.io.IOException e) {
      // On failure the slot readChar reserved for the missing character is given back, so bufpos
      // points at the last stored character. If bufpos is 0, that slot gets the current line and
      // column instead, so that getEndLine and getEndColumn still return a position.
      if (bufpos != 0)
      {
        --bufpos;
        backup(0);
      }
      else
      {
        bufline[bufpos] = line;
        bufcolumn[bufpos] = column;
      }
      throw e;
    }
  }

  /**
   * Returns the next raw character, refilling the chunk buffer when it is used up; the IOException
   * for end of input passes through to the caller.
   */
  protected char ReadByte() throws java.io.IOException
  {
    if (++nextCharInd >= maxNextCharInd)
      FillBuff();

    return nextCharBuf[nextCharInd];
  }

/** @return starting character for token. */
  public char BeginToken() throws java.io.IOException
  {
    // Pushed-back characters mean the token starts at the next one replayed. Otherwise nothing
    // before this token is needed any more, so the buffer restarts at slot 0, since readChar moves
    // bufpos from -1 to 0.
    if (inBuf > 0)
    {
      --inBuf;

      if (++bufpos == bufsize)
        bufpos = 0;

      tokenBegin = bufpos;
      return buffer[bufpos];
    }

    tokenBegin = 0;
    bufpos = -1;

    return readChar();
  }

  /**
   * Runs when bufpos reaches available. If the whole buffer was writable and the token starts
   * beyond 2048, writing wraps to 0 and may go up to tokenBegin; with bufsize 4096 and tokenBegin
   * 3000, bufpos becomes 0 and available becomes 3000. If the token starts earlier, the buffer
   * grows instead. If writing is already behind the token start, the limit moves to the end of the
   * buffer. If a wrapped write is within 2048 of the token start, the buffer grows around the
   * wrap. Otherwise the limit becomes tokenBegin.
   */
  protected void AdjustBuffSize()
  {
    if (available == bufsize)
    {
      if (tokenBegin > 2048)
      {
        bufpos = 0;
        available = tokenBegin;
      }
      else
        ExpandBuff(false);
    }
    else if (available > tokenBegin)
      available = bufsize;
    else if ((tokenBegin - available) < 2048)
      ExpandBuff(true);
    else
      available = tokenBegin;
  }

  /**
   * Moves the column first, so the value recorded for this character is its own column.
   */
  protected void UpdateLineColumn(char c)
  {
    column++;

    if (prevCharIsLF)
    {
      prevCharIsLF = false;
      // line += (column = 1) sets the column to 1 and adds one to the line; the new line begins
      // with the character after a line break.
      line += (column = 1);
    }
    else if (prevCharIsCR)
    {
      prevCharIsCR = false;
      // After a CR, an LF does not start a line yet; it sets prevCharIsLF, so the pair CR LF
      // counts as a single line break.
      if (c == '\n')
      {
        prevCharIsLF = true;
      }
      else
        line += (column = 1);
    }

    switch (c)
    {
      case '\r' :
        prevCharIsCR = true;
        break;
      case '\n' :
        prevCharIsLF = true;
        break;
      case '\t' :
        // Moves to the next multiple of tabSize. A tab that would sit at column 3 with tabSize 8
        // is recorded at column 8, since 2 + (8 - 2) = 8.
        column--;
        column += (tabSize - (column % tabSize));
        break;
      default :
        break;
    }

    bufline[bufpos] = line;
    bufcolumn[bufpos] = column;
  }

/** Read a character. */
  public char readChar() throws java.io.IOException
  {
    // Pushed-back characters are replayed with the line and column recorded when they were first
    // read.
    if (inBuf > 0)
    {
      --inBuf;

      if (++bufpos == bufsize)
        bufpos = 0;

      return buffer[bufpos];
    }

    char c;

    if (++bufpos == available)
      AdjustBuffSize();

    if ((buffer[bufpos] = c = ReadByte()) == '\\')
    {
      UpdateLineColumn(c);

      int backSlashCnt = 1;

      for (;;) // Read all the backslashes
      {
        if (++bufpos == available)
          AdjustBuffSize();

        try
        {
          if ((buffer[bufpos] = c = ReadByte()) != '\\')
          {
            UpdateLineColumn(c);
            // found a non-backslash char.
            if ((c == 'u') && ((backSlashCnt & 1) == 1))
            {
              // The slot of the 'u' is given back, so the decoded character overwrites the last
              // backslash.
              if (--bufpos < 0)
                bufpos = bufsize - 1;

              break;
            }

            // This is not an escape. The characters after the first backslash are pushed back and
            // replayed, so the first backslash is returned on its own.
            backup(backSlashCnt);
            return '\\';
          }
        }
        catch(java.io.IOException e)
        {
          // We are returning one backslash so we should only backup (count-1)
          if (backSlashCnt > 1)
            backup(backSlashCnt-1);

          return '\\';
        }

        UpdateLineColumn(c);
        backSlashCnt++;
      }

      // Here, we have seen an odd number of backslash's followed by a 'u'
      try
      {
        // Extra 'u's are accepted, as in Java source, and each moves the column by one. The four
        // digits are then combined high nibble first, so digits 0, 0, 4, 1 give 0x0041.
        while ((c = ReadByte()) == 'u')
          ++column;

        buffer[bufpos] = c = (char)(hexval(c) << 12 |
                                    hexval(ReadByte()) << 8 |
                                    hexval(ReadByte()) << 4 |
                                    hexval(ReadByte()));

        column += 4;
      }
      catch(java.io.IOException e)
      {
        // A bad digit or the end of input inside an escape becomes an Error that carries the
        // position, which stops tokenizing.
        throw new Error("Invalid escape character at line " + line +
                                         " column " + column + ".");
      }

      if (backSlashCnt == 1)
        return c;
      else
      {
        // With more than one backslash before the 'u', the first backslash is returned now. The
        // other backslashes and then the decoded character are replayed afterwards.
        backup(backSlashCnt - 1);
        return '\\';
      }
    }
    else
    {
      UpdateLineColumn(c);
      return c;
    }
  }

  /** Get end column. */
  public int getEndColumn() {
    // The end position comes from the slot at bufpos and the begin position from the slot at
    // tokenBegin, both read from the parallel arrays.
    return bufcolumn[bufpos];
  }

  /** Get end line. */
  public int getEndLine() {
    return bufline[bufpos];
  }

  /** @return column of token start */
  public int getBeginColumn() {
    return bufcolumn[tokenBegin];
  }

  /** @return line number of token start */
  public int getBeginLine() {
    return bufline[tokenBegin];
  }

/** Retreat. */
  public void backup(int amount) {

    // The next amount calls to readChar return these characters again. bufpos wraps to the end of
    // the circular buffer when it goes below 0, so bufpos 1, amount 3 and bufsize 4096 gives 4094.
    inBuf += amount;
    if ((bufpos -= amount) < 0)
      bufpos += bufsize;
  }

/** Constructor. */
  public JavaCharStream(java.io.Reader dstream,
                 int startline, int startcolumn, int buffersize)
  {
    inputStream = dstream;
    line = startline;
    // The column starts one lower because UpdateLineColumn adds one before recording, so with
    // startcolumn 1 the first character reports column 1.
    column = startcolumn - 1;

    available = bufsize = buffersize;
    buffer = new char[buffersize];
    bufline = new int[buffersize];
    bufcolumn = new int[buffersize];
    // The raw chunk buffer is always 4096, whatever buffersize is, which matches the constant
    // FillBuff uses.
    nextCharBuf = new char[4096];
  }

/** Constructor. */
  public JavaCharStream(java.io.Reader dstream)
  {
    this(dstream, 1, 1, 4096);
  }

/** Constructor. */
  public JavaCharStream(java.io.InputStream dstream, String encoding, int startline,
  int startcolumn, int buffersize) throws java.io.UnsupportedEncodingException
  {
    // A null encoding falls back to the platform's default charset.
    this(encoding == null ? new java.io.InputStreamReader(dstream) : new java.io.InputStreamReader(dstream, encoding), startline, startcolumn, buffersize);
  }

/** Constructor. */
  public JavaCharStream(java.io.InputStream dstream, String encoding) throws java.io.UnsupportedEncodingException
  {
    this(dstream, encoding, 1, 1, 4096);
  }

  /** @return token image as String */
  public String GetImage()
  {
    // The token runs from tokenBegin to bufpos inclusive. When it wraps, the tail of the buffer is
    // joined with its head: tokenBegin 4094, bufpos 1 and bufsize 4096 give 2 plus 2 characters.
    if (bufpos >= tokenBegin)
      return new String(buffer, tokenBegin, bufpos - tokenBegin + 1);
    else
      return new String(buffer, tokenBegin, bufsize - tokenBegin) +
                              new String(buffer, 0, bufpos + 1);
  }

}
