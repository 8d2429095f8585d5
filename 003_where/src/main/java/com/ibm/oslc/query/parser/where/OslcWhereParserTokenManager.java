package com.ibm.oslc.query.parser.where;

import java.io.IOException;
import java.io.PrintStream;

/**
 * Every instance field below is scan state that getNextToken mutates in place, so one instance
 * works through one stream at a time; the kind numbers it produces are the indexes used in
 * jjstrLiteralImages, jjtoToken and jjtoSkip.
 */
public class OslcWhereParserTokenManager implements OslcWhereParserConstants
{
    /**
     * Public print destination, System.out unless replaced.
     */
    public  PrintStream debugStream = System.out;
    public  void setDebugStream(PrintStream ds) { debugStream = ds; }
/**
 * Returns -1 for every position, so no partially matched literal hands a state on to the
 * automaton.
 */
private final int jjStopStringLiteralDfa_0(int pos, long active0){
   switch (pos){
      default :
         return -1;
   }
}
private final int jjStartNfa_0(int pos, long active0){
   return jjMoveNfa_0(jjStopStringLiteralDfa_0(pos, active0), pos+1);
}
/**
 * Records a completed match of the given kind ending at pos and returns pos + 1, the count of
 * characters consumed; for a one-character literal that is 1, so getNextToken's rewind of curPos -
 * jjmatchedPos - 1 comes to 1 - 0 - 1 = 0 characters.
 */
private int jjStopAtPos(int pos, int kind)
{
   jjmatchedKind = kind;
   jjmatchedPos = pos;
   return pos + 1;
}
/**
 * Dispatches on the first character already held in curChar: seven codes are whole tokens by
 * themselves and finish at position 0, for example 44 gives kind 30, whose entry in
 * jjstrLiteralImages is ","; any other character starts the automaton in state 0 at position 0
 * without reading further.
 */
private int jjMoveStringLiteralDfa0_0()
{
   switch(curChar)
   {
      case 32:
         return jjStopAtPos(0, 4);
      case 42:
         return jjStopAtPos(0, 5);
      case 44:
         return jjStopAtPos(0, 30);
      case 91:
         return jjStopAtPos(0, 29);
      case 93:
         return jjStopAtPos(0, 31);
      case 123:
         return jjStopAtPos(0, 27);
      case 125:
         return jjStopAtPos(0, 28);
      default :
         return jjMoveNfa_0(0, 0);
   }
}
/**
 * Each jjbitVec table is four longs, a 256-bit membership set; the jjCanMove_* methods index
 * either the low byte of a character (i2, l2) or its high byte (i1, l1) into one of them.
 */
static final long[] jjbitVec0 = {
   0xfffe7000fffffff6L, 0xffffffffffffffffL, 0xffffffffffffffffL, 0x5e00000000ffffffL
};
static final long[] jjbitVec2 = {
   0x0L, 0x0L, 0x0L, 0xff7fffffff7fffffL
};
static final long[] jjbitVec3 = {
   0x0L, 0xbfff000000000000L, 0xffffffffffffffffL, 0xffffffffffffffffL
};
static final long[] jjbitVec4 = {
   0x3000L, 0xffff000000000000L, 0xffffffffffffffffL, 0xffffffffffffffffL
};
static final long[] jjbitVec5 = {
   0xffffffffffffffffL, 0xffffffffffffffffL, 0xffffL, 0x0L
};
static final long[] jjbitVec6 = {
   0xffffffffffffffffL, 0xffffffffffffffffL, 0xffffffffffffffffL, 0xffffffffffffL
};
static final long[] jjbitVec7 = {
   0xfffffffffffffffeL, 0xffffffffffffffffL, 0xffffffffffffffffL, 0xffffffffffffffffL
};
static final long[] jjbitVec8 = {
   0xffffffffffffffffL, 0xffffffffffffffffL, 0xffffffffffffffffL, 0xffff00000000ffffL
};
static final long[] jjbitVec9 = {
   0xffffffffffffffffL, 0xffffffffffffffffL, 0xffffffffffffffffL, 0x3fffffffffffffffL
};
static final long[] jjbitVec10 = {
   0x0L, 0x0L, 0x80000000000000L, 0xff7fffffff7fffffL
};
static final long[] jjbitVec11 = {
   0xffffffffffffffffL, 0xbfffffffffffffffL, 0xffffffffffffffffL, 0xffffffffffffffffL
};
static final long[] jjbitVec12 = {
   0x8000000000003000L, 0xffff000000000001L, 0xffffffffffffffffL, 0xffffffffffffffffL
};
static final long[] jjbitVec13 = {
   0x0L, 0x0L, 0xffffffffffffffffL, 0xffffffffffffffffL
};
// Runs the NFA from startState, recording the longest match in jjmatchedKind/jjmatchedPos.
private int jjMoveNfa_0(int startState, int curPos)
{
   // Current states occupy jjstateSet[startsAt .. i-1] and newly reached states are appended at
   // jjnewStateCnt in the other half; starting with i = 1, startsAt = 0 and jjnewStateCnt = 125
   // puts the single start state at index 0 and next-step states from index 125 upward.
   int startsAt = 0;
   jjnewStateCnt = 125;
   int i = 1;
   jjstateSet[0] = startState;
   // 0x7fffffff means no state has accepted at the current position; each "if (kind > N) kind = N"
   // keeps the smallest kind, so when several states accept the same length, the lowest kind
   // number wins.
   int kind = 0x7fffffff;
   for (;;)
   {
      // A fresh round number per character lets jjCheckNAdd skip states already added in this
      // step; before the counter reaches 0x7fffffff it is reset together with all stamps so old
      // stamps cannot collide with reused values.
      if (++jjround == 0x7fffffff)
         ReInitRounds();
      // For codes below 64, l has exactly one bit set at position curChar, so "(mask & l) != 0L"
      // tests whether the character is in the class that mask describes, while single-character
      // tests compare curChar directly.
      if (curChar < 64)
      {
         long l = 1L << curChar;
         do
         {
            // Pops states from the top of the current half down to startsAt; each case adds
            // successors for the other half and may lower kind.
            switch(jjstateSet[--i])
            {
               // The start state runs several independent if-chains because one character can
               // begin several token shapes at once, and each chain seeds its own successors.
               case 0:
                  if ((0x3ff200000000000L & l) != 0L)
                  {
                     if (kind > 22)
                        kind = 22;
                  }
                  else if ((0x7000000000000000L & l) != 0L)
                  {
                     if (kind > 6)
                        kind = 6;
                  }
                  else if (curChar == 58)
                  {
                     if (kind > 10)
                        kind = 10;
                     // A leading ':' (58) accepts as kind 10 immediately and seeds states 102, 107
                     // and 116 from jjnextStates[0..2], which continue the token with kinds 10, 17
                     // and 18.
                     jjCheckNAddStates(0, 2);
                  }
                  else if (curChar == 34)
                     jjCheckNAddStates(3, 8);
                  else if (curChar == 33)
                     jjCheckNAdd(1);
                  // Second chain for the start state: a mask-class character seeds
                  // jjnextStates[9..12] (84, 85, 86, 87), '<' (60) seeds states 1 and 31, and '>'
                  // (62) seeds state 1.
                  if ((0x3ff000000000000L & l) != 0L)
                  {
                     if (kind > 10)
                        kind = 10;
                     jjCheckNAddStates(9, 12);
                  }
                  else if ((0x280000000000L & l) != 0L)
                     jjCheckNAddTwoStates(39, 42);
                  else if (curChar == 60)
                     jjCheckNAddTwoStates(1, 31);
                  else if (curChar == 62)
                     jjCheckNAdd(1);
                  // Third chain: the same mask class also begins the kind 9 shape in states 39,
                  // 40, 42 and 43 (jjnextStates[13..16]).
                  if ((0x3ff000000000000L & l) != 0L)
                  {
                     if (kind > 9)
                        kind = 9;
                     jjCheckNAddStates(13, 16);
                  }
                  break;
               // State 1 is reached after '!', '<' or '>' and accepts '=' (61) as kind 6, so for
               // example "!=" and "<=" become kind 6 tokens of length 2.
               case 1:
                  if (curChar == 61 && kind > 6)
                     kind = 6;
                  break;
               case 2:
                  if (curChar == 33)
                     jjCheckNAdd(1);
                  break;
               case 3:
                  if (curChar == 62)
                     jjCheckNAdd(1);
                  break;
               case 16:
                  if ((0x3ff600000000000L & l) != 0L)
                     jjAddStates(17, 18);
                  break;
               case 17:
                  if ((0x3ff200000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 18;
                  break;
               case 18:
                  if (curChar == 58)
                     jjCheckNAdd(19);
                  break;
               // State 19 requires a class character after a ':' and accepts kind 15; states 20
               // and 21 then loop so that every further class character extends the same kind 15
               // match.
               case 19:
                  if ((0x3ff000000000000L & l) == 0L)
                     break;
                  if (kind > 15)
                     kind = 15;
                  jjCheckNAddTwoStates(20, 21);
                  break;
               case 20:
                  if ((0x3ff600000000000L & l) != 0L)
                     jjCheckNAddTwoStates(20, 21);
                  break;
               case 21:
                  if ((0x3ff200000000000L & l) != 0L && kind > 15)
                     kind = 15;
                  break;
               case 22:
                  if ((0x3ff600000000000L & l) != 0L)
                     jjAddStates(19, 20);
                  break;
               case 23:
                  if ((0x3ff200000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 24;
                  break;
               case 24:
                  if (curChar == 58 && kind > 15)
                     kind = 15;
                  break;
               case 25:
                  if (curChar == 58)
                  {
                     if (kind > 15)
                        kind = 15;
                     jjCheckNAdd(19);
                  }
                  break;
               case 27:
                  if ((0x3ff200000000000L & l) != 0L && kind > 22)
                     kind = 22;
                  break;
               // States 30 to 37 match a body opened by '<' then ':' (58); the body loops through
               // 33, 35 and 37 (jjnextStates[21..23]) and closes when state 37 sees ':' and state
               // 36 then sees '>' (62), accepting kind 11.
               case 30:
                  if (curChar == 60)
                     jjCheckNAddTwoStates(1, 31);
                  break;
               case 31:
                  if (curChar == 58)
                     jjstateSet[jjnewStateCnt++] = 32;
                  break;
               case 32:
                  // The first body character after "<:" is taken from the mask class and re-enters
                  // the body states 33, 35 and 37, which also keep the closing ':' available as a
                  // candidate.
                  if ((0xebffffffffffffffL & l) != 0L)
                     jjCheckNAddStates(21, 23);
                  break;
               case 33:
                  if ((0xafffffffffffffffL & l) != 0L)
                     jjCheckNAddStates(21, 23);
                  break;
               case 34:
                  // State 34 is entered only after a '\' (92) via state 35, so a '>' here is
                  // consumed as body text instead of ending the token.
                  if (curChar == 62)
                     jjCheckNAddStates(21, 23);
                  break;
               case 36:
                  if (curChar == 62 && kind > 11)
                     kind = 11;
                  break;
               case 37:
                  if (curChar == 58)
                     jjstateSet[jjnewStateCnt++] = 36;
                  break;
               case 38:
                  // A character in this mask class seeds two parallel number-like shapes: states
                  // 39 to 41 accept kind 9 and states 42 to 44 accept kind 13, each allowing one
                  // '.' (46) followed by more class characters; at equal length kind 9 is the one
                  // recorded.
                  if ((0x280000000000L & l) != 0L)
                     jjCheckNAddTwoStates(39, 42);
                  break;
               case 39:
                  if ((0x3ff000000000000L & l) == 0L)
                     break;
                  if (kind > 9)
                     kind = 9;
                  jjCheckNAddTwoStates(39, 40);
                  break;
               case 40:
                  if (curChar == 46)
                     jjCheckNAdd(41);
                  break;
               case 41:
                  if ((0x3ff000000000000L & l) == 0L)
                     break;
                  if (kind > 9)
                     kind = 9;
                  jjCheckNAdd(41);
                  break;
               case 42:
                  if ((0x3ff000000000000L & l) == 0L)
                     break;
                  if (kind > 13)
                     kind = 13;
                  jjCheckNAddTwoStates(42, 43);
                  break;
               case 43:
                  if (curChar == 46)
                     jjCheckNAdd(44);
                  break;
               case 44:
                  if ((0x3ff000000000000L & l) == 0L)
                     break;
                  if (kind > 13)
                     kind = 13;
                  jjCheckNAdd(44);
                  break;
               case 45:
                  if ((0x3ff000000000000L & l) == 0L)
                     break;
                  if (kind > 9)
                     kind = 9;
                  jjCheckNAddStates(13, 16);
                  break;
               // A '"' (34) seeds jjnextStates[3..8], that is 47, 49, 50, 51, 53 and 54, two
               // structurally identical string bodies that accept on a closing '"' as kind 9 and
               // kind 14; when both close at the same position, kind 9 is kept.
               case 46:
                  if (curChar == 34)
                     jjCheckNAddStates(3, 8);
                  break;
               case 47:
                  // The body character must pass the mask before the body states 47, 49 and 50 are
                  // re-added.
                  if ((0xfffffffbffffffffL & l) != 0L)
                     jjCheckNAddStates(24, 26);
                  break;
               case 48:
                  // State 48 is entered only after a '\' through state 49, so this '"' is taken as
                  // content and the body continues instead of closing.
                  if (curChar == 34)
                     jjCheckNAddStates(24, 26);
                  break;
               case 50:
                  if (curChar == 34 && kind > 9)
                     kind = 9;
                  break;
               case 51:
                  if ((0xfffffffbffffffffL & l) != 0L)
                     jjCheckNAddStates(27, 29);
                  break;
               case 52:
                  if (curChar == 34)
                     jjCheckNAddStates(27, 29);
                  break;
               case 54:
                  if (curChar == 34 && kind > 14)
                     kind = 14;
                  break;
               // State 83 accepts kind 10 on a class character and re-seeds 84 to 87 through
               // jjnextStates[9..12], so one character is already a complete kind 10 match and
               // longer runs keep extending it.
               case 83:
                  if ((0x3ff000000000000L & l) == 0L)
                     break;
                  if (kind > 10)
                     kind = 10;
                  jjCheckNAddStates(9, 12);
                  break;
               case 84:
                  if ((0x3ff600000000000L & l) != 0L)
                     jjCheckNAddTwoStates(84, 85);
                  break;
               case 85:
                  if ((0x3ff200000000000L & l) != 0L && kind > 10)
                     kind = 10;
                  break;
               case 86:
                  if ((0x3ff600000000000L & l) != 0L)
                     jjCheckNAddTwoStates(86, 87);
                  break;
               case 87:
                  if ((0x3ff200000000000L & l) != 0L && kind > 23)
                     kind = 23;
                  break;
               // States 89 to 94 follow an '@' (64): a run of class characters accepts kind 15
               // (from 89) or kind 16 (from 92), and each '-' (45) must be followed by at least
               // one more class character before the match can accept again.
               case 90:
                  if (curChar == 45)
                     jjCheckNAdd(91);
                  break;
               case 91:
                  if ((0x3ff000000000000L & l) == 0L)
                     break;
                  if (kind > 15)
                     kind = 15;
                  jjCheckNAddTwoStates(90, 91);
                  break;
               case 93:
                  if (curChar == 45)
                     jjCheckNAdd(94);
                  break;
               case 94:
                  if ((0x3ff000000000000L & l) == 0L)
                     break;
                  if (kind > 16)
                     kind = 16;
                  jjCheckNAddTwoStates(93, 94);
                  break;
               // States 96 to 123 are the successors of state 0 and state 95 for letters
               // (jjnextStates[44..63]); each pair scans a run of class characters and then needs
               // a ':' or another class character to accept kinds 10, 17, 18, 19, 20 or 23.
               case 96:
                  if ((0x3ff600000000000L & l) != 0L)
                     jjAddStates(30, 31);
                  break;
               case 97:
                  if ((0x3ff200000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 98;
                  break;
               case 98:
                  if (curChar == 58 && kind > 10)
                     kind = 10;
                  break;
               case 99:
                  if ((0x3ff600000000000L & l) != 0L)
                     jjAddStates(32, 33);
                  break;
               case 100:
                  if ((0x3ff200000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 101;
                  break;
               case 101:
                  if (curChar == 58)
                     jjCheckNAdd(102);
                  break;
               // After the ':' reached through 99 to 101, a class character accepts kind 10 and
               // enters the 103/85 loop so later characters keep extending that kind 10 match.
               case 102:
                  if ((0x3ff000000000000L & l) == 0L)
                     break;
                  if (kind > 10)
                     kind = 10;
                  jjCheckNAddTwoStates(103, 85);
                  break;
               case 103:
                  if ((0x3ff600000000000L & l) != 0L)
                     jjCheckNAddTwoStates(103, 85);
                  break;
               case 104:
                  if ((0x3ff600000000000L & l) != 0L)
                     jjAddStates(34, 35);
                  break;
               case 105:
                  if ((0x3ff200000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 106;
                  break;
               case 106:
                  if (curChar == 58)
                     jjCheckNAdd(107);
                  break;
               case 107:
                  if ((0x3ff000000000000L & l) == 0L)
                     break;
                  if (kind > 17)
                     kind = 17;
                  jjCheckNAddTwoStates(108, 109);
                  break;
               case 108:
                  if ((0x3ff600000000000L & l) != 0L)
                     jjCheckNAddTwoStates(108, 109);
                  break;
               case 109:
                  if ((0x3ff200000000000L & l) != 0L && kind > 17)
                     kind = 17;
                  break;
               case 110:
                  if ((0x3ff600000000000L & l) != 0L)
                     jjAddStates(36, 37);
                  break;
               case 111:
                  if ((0x3ff200000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 112;
                  break;
               case 112:
                  if (curChar == 58 && kind > 17)
                     kind = 17;
                  break;
               case 113:
                  if ((0x3ff600000000000L & l) != 0L)
                     jjAddStates(38, 39);
                  break;
               case 114:
                  if ((0x3ff200000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 115;
                  break;
               case 115:
                  if (curChar == 58)
                     jjCheckNAdd(116);
                  break;
               case 116:
                  if ((0x3ff000000000000L & l) == 0L)
                     break;
                  if (kind > 18)
                     kind = 18;
                  jjCheckNAddTwoStates(117, 118);
                  break;
               case 117:
                  if ((0x3ff600000000000L & l) != 0L)
                     jjCheckNAddTwoStates(117, 118);
                  break;
               case 118:
                  if ((0x3ff200000000000L & l) != 0L && kind > 18)
                     kind = 18;
                  break;
               case 119:
                  if ((0x3ff600000000000L & l) != 0L)
                     jjAddStates(40, 41);
                  break;
               case 120:
                  if ((0x3ff200000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 121;
                  break;
               case 121:
                  if (curChar == 58 && kind > 19)
                     kind = 19;
                  break;
               case 122:
                  if ((0x3ff600000000000L & l) != 0L)
                     jjAddStates(42, 43);
                  break;
               case 123:
                  if ((0x3ff200000000000L & l) != 0L && kind > 20)
                     kind = 20;
                  break;
               case 124:
                  if (curChar == 58)
                  {
                     if (kind > 10)
                        kind = 10;
                     jjCheckNAddStates(0, 2);
                  }
                  break;
               default : break;
            }
         } while(i != startsAt);
      }
      else if (curChar < 128)
      {
         // For codes 64 to 127 the bit index is curChar & 077, that is curChar - 64; for example
         // 'a' (97) tests bit 33 of each mask.
         long l = 1L << (curChar & 077);
         do
         {
            switch(jjstateSet[--i])
            {
               // A letter-class character at the start accepts kinds 10, 20, 22, 24 and 25 at
               // once, and the smallest, 10, is recorded for a one-letter token; specific first
               // letters also open fixed-word chains for the keyword shapes below.
               case 0:
                  if ((0x7fffffe87fffffeL & l) != 0L)
                  {
                     if (kind > 10)
                        kind = 10;
                     jjCheckNAddStates(9, 12);
                  }
                  else if (curChar == 64)
                     jjCheckNAddTwoStates(89, 92);
                  else if (curChar == 94)
                     jjstateSet[jjnewStateCnt++] = 14;
                  if ((0x7fffffe87fffffeL & l) != 0L && kind > 24)
                     kind = 24;
                  if ((0x7fffffe87fffffeL & l) != 0L && kind > 22)
                     kind = 22;
                  if ((0x7fffffe07fffffeL & l) != 0L)
                  {
                     if (kind > 20)
                        kind = 20;
                     // Seeds all twenty states in jjnextStates[44..63] so a first letter can grow
                     // into any of the prefixed forms handled by states 96 to 123.
                     jjCheckNAddStates(44, 63);
                  }
                  if ((0x7fffffe07fffffeL & l) != 0L && kind > 25)
                     kind = 25;
                  // Only one keyword chain opens per first letter: 't', 'f', 'T' and 'F' open two
                  // chains each through jjnextStates, while 'A', 'a', 'I' and 'i' push one state
                  // directly.
                  if (curChar == 116)
                     jjAddStates(64, 65);
                  else if (curChar == 102)
                     jjAddStates(66, 67);
                  else if (curChar == 84)
                     jjAddStates(68, 69);
                  else if (curChar == 70)
                     jjAddStates(70, 71);
                  else if (curChar == 65)
                     jjstateSet[jjnewStateCnt++] = 12;
                  else if (curChar == 97)
                     jjstateSet[jjnewStateCnt++] = 9;
                  else if (curChar == 73)
                     jjstateSet[jjnewStateCnt++] = 6;
                  else if (curChar == 105)
                     jjstateSet[jjnewStateCnt++] = 4;
                  break;
               // Word chains run backwards through the state numbers: 'i' pushes 4 and state 4
               // accepts 'n' as kind 7, so "in" and, by states 6 and 7, "IN" give kind 7 when no
               // longer match follows.
               case 4:
                  if (curChar == 110 && kind > 7)
                     kind = 7;
                  break;
               case 5:
                  if (curChar == 105)
                     jjstateSet[jjnewStateCnt++] = 4;
                  break;
               case 6:
                  if (curChar == 78 && kind > 7)
                     kind = 7;
                  break;
               case 7:
                  if (curChar == 73)
                     jjstateSet[jjnewStateCnt++] = 6;
                  break;
               case 8:
                  if (curChar == 100 && kind > 8)
                     kind = 8;
                  break;
               // Traced for "and": 'a' (97) pushes 9, 'n' (110) moves to 8, and 'd' (100) accepts
               // kind 8; 'A', 'N', 'D' use states 13 to 11 the same way.
               case 9:
                  if (curChar == 110)
                     jjstateSet[jjnewStateCnt++] = 8;
                  break;
               case 10:
                  if (curChar == 97)
                     jjstateSet[jjnewStateCnt++] = 9;
                  break;
               case 11:
                  if (curChar == 68 && kind > 8)
                     kind = 8;
                  break;
               case 12:
                  if (curChar == 78)
                     jjstateSet[jjnewStateCnt++] = 11;
                  break;
               case 13:
                  if (curChar == 65)
                     jjstateSet[jjnewStateCnt++] = 12;
                  break;
               // Two '^' (94) characters in a row lead here, and jjAddStates(72, 73) pushes states
               // 15 and 25 so the token continues with a class character or a ':'.
               case 14:
                  if (curChar == 94)
                     jjAddStates(72, 73);
                  break;
               // A letter after "^^" seeds jjnextStates[74..79], that is 15, 25, 16, 17, 18 and 22
               // (the list continues past 79 but only that inclusive range is used).
               case 15:
                  if ((0x7fffffe07fffffeL & l) != 0L)
                     jjCheckNAddStates(74, 79);
                  break;
               case 16:
                  if ((0x7fffffe87fffffeL & l) != 0L)
                     jjCheckNAddTwoStates(16, 17);
                  break;
               case 17:
                  if ((0x7fffffe87fffffeL & l) != 0L)
                     jjCheckNAdd(18);
                  break;
               case 19:
                  if ((0x7fffffe87fffffeL & l) == 0L)
                     break;
                  if (kind > 15)
                     kind = 15;
                  jjCheckNAddTwoStates(20, 21);
                  break;
               case 20:
                  if ((0x7fffffe87fffffeL & l) != 0L)
                     jjCheckNAddTwoStates(20, 21);
                  break;
               case 21:
                  if ((0x7fffffe87fffffeL & l) != 0L && kind > 15)
                     kind = 15;
                  break;
               case 22:
                  if ((0x7fffffe87fffffeL & l) != 0L)
                     jjCheckNAddTwoStates(22, 23);
                  break;
               case 23:
                  if ((0x7fffffe87fffffeL & l) != 0L)
                     jjCheckNAdd(24);
                  break;
               case 26:
                  if (curChar == 94)
                     jjstateSet[jjnewStateCnt++] = 14;
                  break;
               case 27:
                  if ((0x7fffffe87fffffeL & l) != 0L && kind > 22)
                     kind = 22;
                  break;
               case 28:
                  if ((0x7fffffe87fffffeL & l) != 0L && kind > 24)
                     kind = 24;
                  break;
               case 29:
                  if ((0x7fffffe07fffffeL & l) != 0L && kind > 25)
                     kind = 25;
                  break;
               // Within 64 to 127 the angle-bracket body takes every character without a mask
               // test, so only the escape and closing states decide where it ends.
               case 32:
               case 33:
                  jjCheckNAddStates(21, 23);
                  break;
               case 35:
                  if (curChar == 92)
                     jjstateSet[jjnewStateCnt++] = 34;
                  break;
               // String bodies accept every character in this range; jjAddStates is used without
               // the per-round duplicate check.
               case 47:
                  jjAddStates(24, 26);
                  break;
               case 49:
                  if (curChar == 92)
                     jjstateSet[jjnewStateCnt++] = 48;
                  break;
               case 51:
                  jjAddStates(27, 29);
                  break;
               case 53:
                  if (curChar == 92)
                     jjstateSet[jjnewStateCnt++] = 52;
                  break;
               // The boolean-word chains split two ways: for "true", 't' pushes 80 and 82
               // (jjnextStates[64..65]); 80, 79 and 70 then accept "rue" ending in kind 9, while
               // 82, 81 and 74 accept kind 12, so kind 9 is recorded at the fourth character.
               case 55:
                  if (curChar == 70)
                     jjAddStates(70, 71);
                  break;
               case 56:
                  if (curChar == 69 && kind > 9)
                     kind = 9;
                  break;
               case 57:
                  if (curChar == 83)
                     jjCheckNAdd(56);
                  break;
               case 58:
                  if (curChar == 76)
                     jjstateSet[jjnewStateCnt++] = 57;
                  break;
               case 59:
                  if (curChar == 65)
                     jjstateSet[jjnewStateCnt++] = 58;
                  break;
               case 60:
                  if (curChar == 69 && kind > 12)
                     kind = 12;
                  break;
               case 61:
                  if (curChar == 83)
                     jjCheckNAdd(60);
                  break;
               case 62:
                  if (curChar == 76)
                     jjstateSet[jjnewStateCnt++] = 61;
                  break;
               case 63:
                  if (curChar == 65)
                     jjstateSet[jjnewStateCnt++] = 62;
                  break;
               case 64:
                  if (curChar == 84)
                     jjAddStates(68, 69);
                  break;
               case 65:
                  if (curChar == 85)
                     jjCheckNAdd(56);
                  break;
               case 66:
                  if (curChar == 82)
                     jjstateSet[jjnewStateCnt++] = 65;
                  break;
               case 67:
                  if (curChar == 85)
                     jjCheckNAdd(60);
                  break;
               // Upper-case words follow the same pattern: 'T' opens 66 and 68, 'F' opens 59 and
               // 63, and each path ends at state 56 (kind 9) or 60 (kind 12).
               case 68:
                  if (curChar == 82)
                     jjstateSet[jjnewStateCnt++] = 67;
                  break;
               case 69:
                  if (curChar == 102)
                     jjAddStates(66, 67);
                  break;
               case 70:
                  if (curChar == 101 && kind > 9)
                     kind = 9;
                  break;
               case 71:
                  if (curChar == 115)
                     jjCheckNAdd(70);
                  break;
               case 72:
                  if (curChar == 108)
                     jjstateSet[jjnewStateCnt++] = 71;
                  break;
               case 73:
                  if (curChar == 97)
                     jjstateSet[jjnewStateCnt++] = 72;
                  break;
               case 74:
                  if (curChar == 101 && kind > 12)
                     kind = 12;
                  break;
               case 75:
                  if (curChar == 115)
                     jjCheckNAdd(74);
                  break;
               case 76:
                  if (curChar == 108)
                     jjstateSet[jjnewStateCnt++] = 75;
                  break;
               case 77:
                  if (curChar == 97)
                     jjstateSet[jjnewStateCnt++] = 76;
                  break;
               case 78:
                  if (curChar == 116)
                     jjAddStates(64, 65);
                  break;
               case 79:
                  if (curChar == 117)
                     jjCheckNAdd(70);
                  break;
               case 80:
                  if (curChar == 114)
                     jjstateSet[jjnewStateCnt++] = 79;
                  break;
               case 81:
                  if (curChar == 117)
                     jjCheckNAdd(74);
                  break;
               case 82:
                  if (curChar == 114)
                     jjstateSet[jjnewStateCnt++] = 81;
                  break;
               case 83:
                  if ((0x7fffffe87fffffeL & l) == 0L)
                     break;
                  if (kind > 10)
                     kind = 10;
                  jjCheckNAddStates(9, 12);
                  break;
               case 84:
                  if ((0x7fffffe87fffffeL & l) != 0L)
                     jjCheckNAddTwoStates(84, 85);
                  break;
               case 85:
                  if ((0x7fffffe87fffffeL & l) != 0L && kind > 10)
                     kind = 10;
                  break;
               case 86:
                  if ((0x7fffffe87fffffeL & l) != 0L)
                     jjCheckNAddTwoStates(86, 87);
                  break;
               case 87:
                  if ((0x7fffffe87fffffeL & l) != 0L && kind > 23)
                     kind = 23;
                  break;
               case 88:
                  if (curChar == 64)
                     jjCheckNAddTwoStates(89, 92);
                  break;
               // States 89 and 92 loop on letters here; their '-' continuation is only handled in
               // the below-64 branch.
               case 89:
                  if ((0x7fffffe07fffffeL & l) == 0L)
                     break;
                  if (kind > 15)
                     kind = 15;
                  jjCheckNAddTwoStates(89, 90);
                  break;
               case 91:
                  if ((0x7fffffe07fffffeL & l) == 0L)
                     break;
                  if (kind > 15)
                     kind = 15;
                  jjCheckNAddTwoStates(90, 91);
                  break;
               case 92:
                  if ((0x7fffffe07fffffeL & l) == 0L)
                     break;
                  if (kind > 16)
                     kind = 16;
                  jjCheckNAddTwoStates(92, 93);
                  break;
               case 94:
                  if ((0x7fffffe07fffffeL & l) == 0L)
                     break;
                  if (kind > 16)
                     kind = 16;
                  jjCheckNAddTwoStates(93, 94);
                  break;
               // State 95 restarts the letter-led families: kind 20 on a letter, then all of
               // jjnextStates[44..63] again.
               case 95:
                  if ((0x7fffffe07fffffeL & l) == 0L)
                     break;
                  if (kind > 20)
                     kind = 20;
                  jjCheckNAddStates(44, 63);
                  break;
               case 96:
                  if ((0x7fffffe87fffffeL & l) != 0L)
                     jjCheckNAddTwoStates(96, 97);
                  break;
               case 97:
                  if ((0x7fffffe87fffffeL & l) != 0L)
                     jjCheckNAdd(98);
                  break;
               case 99:
                  if ((0x7fffffe87fffffeL & l) != 0L)
                     jjCheckNAddTwoStates(99, 100);
                  break;
               case 100:
                  if ((0x7fffffe87fffffeL & l) != 0L)
                     jjCheckNAdd(101);
                  break;
               case 102:
                  if ((0x7fffffe87fffffeL & l) == 0L)
                     break;
                  if (kind > 10)
                     kind = 10;
                  jjCheckNAddTwoStates(103, 85);
                  break;
               case 103:
                  if ((0x7fffffe87fffffeL & l) != 0L)
                     jjCheckNAddTwoStates(103, 85);
                  break;
               case 104:
                  if ((0x7fffffe87fffffeL & l) != 0L)
                     jjCheckNAddTwoStates(104, 105);
                  break;
               case 105:
                  if ((0x7fffffe87fffffeL & l) != 0L)
                     jjCheckNAdd(106);
                  break;
               case 107:
                  if ((0x7fffffe87fffffeL & l) == 0L)
                     break;
                  if (kind > 17)
                     kind = 17;
                  jjCheckNAddTwoStates(108, 109);
                  break;
               case 108:
                  if ((0x7fffffe87fffffeL & l) != 0L)
                     jjCheckNAddTwoStates(108, 109);
                  break;
               case 109:
                  if ((0x7fffffe87fffffeL & l) != 0L && kind > 17)
                     kind = 17;
                  break;
               case 110:
                  if ((0x7fffffe87fffffeL & l) != 0L)
                     jjCheckNAddTwoStates(110, 111);
                  break;
               case 111:
                  if ((0x7fffffe87fffffeL & l) != 0L)
                     jjCheckNAdd(112);
                  break;
               case 113:
                  if ((0x7fffffe87fffffeL & l) != 0L)
                     jjCheckNAddTwoStates(113, 114);
                  break;
               case 114:
                  if ((0x7fffffe87fffffeL & l) != 0L)
                     jjCheckNAdd(115);
                  break;
               case 116:
                  if ((0x7fffffe87fffffeL & l) == 0L)
                     break;
                  if (kind > 18)
                     kind = 18;
                  jjCheckNAddTwoStates(117, 118);
                  break;
               case 117:
                  if ((0x7fffffe87fffffeL & l) != 0L)
                     jjCheckNAddTwoStates(117, 118);
                  break;
               case 118:
                  if ((0x7fffffe87fffffeL & l) != 0L && kind > 18)
                     kind = 18;
                  break;
               case 119:
                  if ((0x7fffffe87fffffeL & l) != 0L)
                     jjCheckNAddTwoStates(119, 120);
                  break;
               case 120:
                  if ((0x7fffffe87fffffeL & l) != 0L)
                     jjCheckNAdd(121);
                  break;
               case 122:
                  if ((0x7fffffe87fffffeL & l) != 0L)
                     jjCheckNAddTwoStates(122, 123);
                  break;
               case 123:
                  if ((0x7fffffe87fffffeL & l) != 0L && kind > 20)
                     kind = 20;
                  break;
               default : break;
            }
         } while(i != startsAt);
      }
      else
      {
         // Codes from 128 up are split for the jjCanMove_* lookups: hiByte is the upper 8 bits, i1
         // and l1 pick one of 256 bits for that high byte, and i2 and l2 pick one of 256 bits for
         // the low byte; for 0x4E2D, hiByte = 78, i1 = 1, l1 = 1L << 14, i2 = 0 and l2 = 1L << 45.
         int hiByte = (int)(curChar >> 8);
         int i1 = hiByte >> 6;
         long l1 = 1L << (hiByte & 077);
         int i2 = (curChar & 0xff) >> 6;
         long l2 = 1L << (curChar & 077);
         do
         {
            switch(jjstateSet[--i])
            {
               // Above 127 the start state uses table classes: jjCanMove_1 for kind 22 and
               // jjCanMove_0 for kinds 24, 10 and 20, the latter also seeding 84 to 87 and 96 to
               // 123.
               case 0:
                  if (jjCanMove_1(hiByte, i1, i2, l1, l2) && kind > 22)
                     kind = 22;
                  if (jjCanMove_0(hiByte, i1, i2, l1, l2) && kind > 24)
                     kind = 24;
                  if (jjCanMove_0(hiByte, i1, i2, l1, l2))
                  {
                     if (kind > 10)
                        kind = 10;
                     jjCheckNAddStates(9, 12);
                  }
                  if (jjCanMove_0(hiByte, i1, i2, l1, l2))
                  {
                     if (kind > 20)
                        kind = 20;
                     jjCheckNAddStates(44, 63);
                  }
                  break;
               case 15:
                  if (jjCanMove_0(hiByte, i1, i2, l1, l2))
                     jjCheckNAddStates(74, 79);
                  break;
               case 16:
                  if (jjCanMove_1(hiByte, i1, i2, l1, l2))
                     jjCheckNAddTwoStates(16, 17);
                  break;
               case 17:
                  if (jjCanMove_1(hiByte, i1, i2, l1, l2))
                     jjCheckNAdd(18);
                  break;
               case 19:
                  if (!jjCanMove_0(hiByte, i1, i2, l1, l2))
                     break;
                  if (kind > 15)
                     kind = 15;
                  jjCheckNAddTwoStates(20, 21);
                  break;
               case 20:
                  if (jjCanMove_1(hiByte, i1, i2, l1, l2))
                     jjCheckNAddTwoStates(20, 21);
                  break;
               case 21:
                  if (jjCanMove_1(hiByte, i1, i2, l1, l2) && kind > 15)
                     kind = 15;
                  break;
               case 22:
                  if (jjCanMove_1(hiByte, i1, i2, l1, l2))
                     jjCheckNAddTwoStates(22, 23);
                  break;
               case 23:
                  if (jjCanMove_1(hiByte, i1, i2, l1, l2))
                     jjCheckNAdd(24);
                  break;
               case 27:
                  if (jjCanMove_1(hiByte, i1, i2, l1, l2) && kind > 22)
                     kind = 22;
                  break;
               case 28:
                  if (jjCanMove_0(hiByte, i1, i2, l1, l2) && kind > 24)
                     kind = 24;
                  break;
               // String and angle-bracket bodies accept characters from 128 up only when
               // jjCanMove_2 admits them.
               case 32:
               case 33:
                  if (jjCanMove_2(hiByte, i1, i2, l1, l2))
                     jjCheckNAddStates(21, 23);
                  break;
               case 47:
                  if (jjCanMove_2(hiByte, i1, i2, l1, l2))
                     jjAddStates(24, 26);
                  break;
               case 51:
                  if (jjCanMove_2(hiByte, i1, i2, l1, l2))
                     jjAddStates(27, 29);
                  break;
               case 83:
                  if (!jjCanMove_0(hiByte, i1, i2, l1, l2))
                     break;
                  if (kind > 10)
                     kind = 10;
                  jjCheckNAddStates(9, 12);
                  break;
               case 84:
                  if (jjCanMove_1(hiByte, i1, i2, l1, l2))
                     jjCheckNAddTwoStates(84, 85);
                  break;
               case 85:
                  if (jjCanMove_1(hiByte, i1, i2, l1, l2) && kind > 10)
                     kind = 10;
                  break;
               case 86:
                  if (jjCanMove_1(hiByte, i1, i2, l1, l2))
                     jjCheckNAddTwoStates(86, 87);
                  break;
               case 87:
                  if (jjCanMove_1(hiByte, i1, i2, l1, l2) && kind > 23)
                     kind = 23;
                  break;
               case 95:
                  if (!jjCanMove_0(hiByte, i1, i2, l1, l2))
                     break;
                  if (kind > 20)
                     kind = 20;
                  jjCheckNAddStates(44, 63);
                  break;
               case 96:
                  if (jjCanMove_1(hiByte, i1, i2, l1, l2))
                     jjCheckNAddTwoStates(96, 97);
                  break;
               case 97:
                  if (jjCanMove_1(hiByte, i1, i2, l1, l2))
                     jjCheckNAdd(98);
                  break;
               case 99:
                  if (jjCanMove_1(hiByte, i1, i2, l1, l2))
                     jjCheckNAddTwoStates(99, 100);
                  break;
               case 100:
                  if (jjCanMove_1(hiByte, i1, i2, l1, l2))
                     jjCheckNAdd(101);
                  break;
               case 102:
                  if (!jjCanMove_0(hiByte, i1, i2, l1, l2))
                     break;
                  if (kind > 10)
                     kind = 10;
                  jjCheckNAddTwoStates(103, 85);
                  break;
               case 103:
                  if (jjCanMove_1(hiByte, i1, i2, l1, l2))
                     jjCheckNAddTwoStates(103, 85);
                  break;
               case 104:
                  if (jjCanMove_1(hiByte, i1, i2, l1, l2))
                     jjCheckNAddTwoStates(104, 105);
                  break;
               case 105:
                  if (jjCanMove_1(hiByte, i1, i2, l1, l2))
                     jjCheckNAdd(106);
                  break;
               case 107:
                  if (!jjCanMove_0(hiByte, i1, i2, l1, l2))
                     break;
                  if (kind > 17)
                     kind = 17;
                  jjCheckNAddTwoStates(108, 109);
                  break;
               case 108:
                  if (jjCanMove_1(hiByte, i1, i2, l1, l2))
                     jjCheckNAddTwoStates(108, 109);
                  break;
               case 109:
                  if (jjCanMove_1(hiByte, i1, i2, l1, l2) && kind > 17)
                     kind = 17;
                  break;
               case 110:
                  if (jjCanMove_1(hiByte, i1, i2, l1, l2))
                     jjCheckNAddTwoStates(110, 111);
                  break;
               case 111:
                  if (jjCanMove_1(hiByte, i1, i2, l1, l2))
                     jjCheckNAdd(112);
                  break;
               case 113:
                  if (jjCanMove_1(hiByte, i1, i2, l1, l2))
                     jjCheckNAddTwoStates(113, 114);
                  break;
               case 114:
                  if (jjCanMove_1(hiByte, i1, i2, l1, l2))
                     jjCheckNAdd(115);
                  break;
               case 116:
                  if (!jjCanMove_0(hiByte, i1, i2, l1, l2))
                     break;
                  if (kind > 18)
                     kind = 18;
                  jjCheckNAddTwoStates(117, 118);
                  break;
               case 117:
                  if (jjCanMove_1(hiByte, i1, i2, l1, l2))
                     jjCheckNAddTwoStates(117, 118);
                  break;
               case 118:
                  if (jjCanMove_1(hiByte, i1, i2, l1, l2) && kind > 18)
                     kind = 18;
                  break;
               case 119:
                  if (jjCanMove_1(hiByte, i1, i2, l1, l2))
                     jjCheckNAddTwoStates(119, 120);
                  break;
               case 120:
                  if (jjCanMove_1(hiByte, i1, i2, l1, l2))
                     jjCheckNAdd(121);
                  break;
               case 122:
                  if (jjCanMove_1(hiByte, i1, i2, l1, l2))
                     jjCheckNAddTwoStates(122, 123);
                  break;
               case 123:
                  if (jjCanMove_1(hiByte, i1, i2, l1, l2) && kind > 20)
                     kind = 20;
                  break;
               default : break;
            }
         } while(i != startsAt);
      }
      // Any acceptance found while consuming the character now records its kind and end position,
      // overwriting an earlier shorter match; resetting kind starts the next position fresh.
      if (kind != 0x7fffffff)
      {
         jjmatchedKind = kind;
         jjmatchedPos = curPos;
         kind = 0x7fffffff;
      }
      // Swaps the halves: with startsAt = 0 and jjnewStateCnt = 125 + n, i becomes 125 + n,
      // jjnewStateCnt becomes 0 and startsAt becomes 125, so the next pass reads the new states
      // and writes from 0; if i equals the new startsAt, no state survived and the scan stops.
      ++curPos;
      if ((i = jjnewStateCnt) == (startsAt = 125 - (jjnewStateCnt = startsAt)))
         return curPos;
      // End of input also stops the scan; the return value counts the characters consumed so the
      // caller can rewind those past jjmatchedPos.
      try { curChar = input_stream.readChar(); }
      catch(IOException e) { return curPos; }
   }
}
/**
 * Successor lists for the automaton: jjAddStates and jjCheckNAddStates take an inclusive index
 * range, so (3, 8) pushes the six states 47, 49, 50, 51, 53 and 54.
 */
static final int[] jjnextStates = {
   102, 107, 116, 47, 49, 50, 51, 53, 54, 84, 85, 86, 87, 39, 40, 42, 
   43, 16, 17, 22, 23, 33, 35, 37, 47, 49, 50, 51, 53, 54, 96, 97, 
   99, 100, 104, 105, 110, 111, 113, 114, 119, 120, 122, 123, 96, 97, 98, 99, 
   100, 101, 104, 105, 106, 110, 111, 112, 113, 114, 115, 119, 120, 121, 122, 123, 
   80, 82, 73, 77, 66, 68, 59, 63, 15, 25, 16, 17, 18, 22, 23, 24, 
};
/**
 * Character class test for codes from 128 up: eight specific high bytes look up the low byte in
 * their own table, and every other high byte is judged as a whole page by its bit in jjbitVec0, as
 * in 0x4E2D, whose answer is bit 14 of jjbitVec0[1].
 */
private static final boolean jjCanMove_0(int hiByte, int i1, int i2, long l1, long l2)
{
   switch(hiByte)
   {
      case 0:
         return ((jjbitVec2[i2] & l2) != 0L);
      case 3:
         return ((jjbitVec3[i2] & l2) != 0L);
      case 32:
         return ((jjbitVec4[i2] & l2) != 0L);
      case 33:
         return ((jjbitVec5[i2] & l2) != 0L);
      case 47:
         return ((jjbitVec6[i2] & l2) != 0L);
      case 48:
         return ((jjbitVec7[i2] & l2) != 0L);
      case 253:
         return ((jjbitVec8[i2] & l2) != 0L);
      case 255:
         return ((jjbitVec9[i2] & l2) != 0L);
      default :
         if ((jjbitVec0[i1] & l1) != 0L)
            return true;
         return false;
   }
}
/**
 * Same scheme as jjCanMove_0 and the same tables for high bytes 33, 47, 48, 253, 255 and the
 * default; only high bytes 0, 3 and 32 use different tables.
 */
private static final boolean jjCanMove_1(int hiByte, int i1, int i2, long l1, long l2)
{
   switch(hiByte)
   {
      case 0:
         return ((jjbitVec10[i2] & l2) != 0L);
      case 3:
         return ((jjbitVec11[i2] & l2) != 0L);
      case 32:
         return ((jjbitVec12[i2] & l2) != 0L);
      case 33:
         return ((jjbitVec5[i2] & l2) != 0L);
      case 47:
         return ((jjbitVec6[i2] & l2) != 0L);
      case 48:
         return ((jjbitVec7[i2] & l2) != 0L);
      case 253:
         return ((jjbitVec8[i2] & l2) != 0L);
      case 255:
         return ((jjbitVec9[i2] & l2) != 0L);
      default :
         if ((jjbitVec0[i1] & l1) != 0L)
            return true;
         return false;
   }
}
/**
 * Body-character class from 128 up: high byte 0 checks the low byte in jjbitVec13, and any other
 * high byte is decided for the whole page by its bit in jjbitVec7.
 */
private static final boolean jjCanMove_2(int hiByte, int i1, int i2, long l1, long l2)
{
   switch(hiByte)
   {
      case 0:
         return ((jjbitVec13[i2] & l2) != 0L);
      default :
         if ((jjbitVec7[i1] & l1) != 0L)
            return true;
         return false;
   }
}

/** Token literal values. */
public static final String[] jjstrLiteralImages = {
"", null, null, null, " ", "*", null, null, null, null, null, null, null, null,
null, null, null, null, null, null, null, null, null, null, null, null, null,
"{", "}", "[", ",", "]", };
/**
 * Names the lexical states by index; the one entry matches the only state SwitchTo accepts, 0.
 */
public static final String[] lexStateNames = {
   "DEFAULT", 
};
/**
 * Bit k of word k >> 6 is set when kind k is returned as a token; 0xfffffff1 covers kind 0 and
 * kinds 4 to 31.
 */
static final long[] jjtoToken = {
   0xfffffff1L, 
};
/**
 * Kinds 1 to 3 have their bits set here; getNextToken tests only jjtoToken and restarts the scan
 * for any matched kind whose bit there is clear.
 */
static final long[] jjtoSkip = {
   0xeL, 
};
/**
 * The character source; getNextToken rewinds it after a match and reads token text and positions
 * from it.
 */
protected JavaCharStream input_stream;
/**
 * Per-state stamp of the last round in which the state was added; 125 is the number of automaton
 * states.
 */
private final int[] jjrounds = new int[125];
/**
 * Twice the state count, so the current and next state lists each get a 125-slot half.
 */
private final int[] jjstateSet = new int[250];
/**
 * The character currently being matched, shared by the first-character switch, the automaton and
 * the error report.
 */
protected char curChar;
/** Constructor. */
public OslcWhereParserTokenManager(JavaCharStream stream){
   // jjround and jjrounds both start at zero here; the first round increments jjround to 1, which
   // differs from every stamp, so the duplicate check works without ReInitRounds.
   input_stream = stream;
}

/** Constructor. */
public OslcWhereParserTokenManager(JavaCharStream stream, int lexState){
   this(stream);
   // Throws TokenMgrError for any state other than 0, after the stream has already been assigned.
   SwitchTo(lexState);
}

/** Reinitialise token manager. */
public void ReInit(JavaCharStream stream)
{
   // Resets match bookkeeping and the lexical state before swapping in the new stream, and clears
   // the round stamps so nothing left from the previous stream counts as already added.
   jjnewStateCnt = 0;
   jjmatchedPos = 0;
   curLexState = defaultLexState;
   input_stream = stream;
   ReInitRounds();
}
private void ReInitRounds()
{
   int i;
   // Stamps are set to 0x80000000 and the round to one more, so no state is marked for the current
   // round until jjCheckNAdd adds it.
   jjround = 0x80000001;
   for (i = 125; i-- > 0;)
      jjrounds[i] = 0x80000000;
}

/** Reinitialise token manager. */
public void ReInit(JavaCharStream stream, int lexState)
{
   // ReInit first, so the new stream is in place even when SwitchTo then rejects the state.
   ReInit(stream);
   SwitchTo(lexState);
}

/** Switch to specified lex state. */
public void SwitchTo(int lexState)
{
   // Rejects any value other than 0, leaving curLexState unchanged.
   if (lexState >= 1 || lexState < 0)
      throw new TokenMgrError("Error: Ignoring invalid lexical state : " + lexState + ". State unchanged.", TokenMgrError.INVALID_LEXICAL_STATE);
   else
      curLexState = lexState;
}

protected Token jjFillToken()
{
   // Fixed-text kinds take their image from jjstrLiteralImages; kinds with a null entry take the
   // text the stream has read since the token began.
   String im = jjstrLiteralImages[jjmatchedKind];
   String curTokenImage = (im == null) ? input_stream.GetImage() : im;
   int beginLine = input_stream.getBeginLine();
   int beginColumn = input_stream.getBeginColumn();
   int endLine = input_stream.getEndLine();
   int endColumn = input_stream.getEndColumn();
   // The token gets the matched kind, the image and both begin and end positions, all read before
   // it is built.
   Token t = Token.newToken(jjmatchedKind);
   t.kind = jjmatchedKind;
   t.image = curTokenImage;

   t.beginLine = beginLine;
   t.endLine = endLine;
   t.beginColumn = beginColumn;
   t.endColumn = endColumn;

   return t;
}

/**
 * Current and reset lexical state; with only state 0 defined, both stay 0.
 */
int curLexState = 0;
int defaultLexState = 0;
/**
 * Write position for the next state list inside jjstateSet.
 */
int jjnewStateCnt;
int jjround;
/**
 * Position and kind of the longest accepted match so far; 0x7fffffff in jjmatchedKind means none.
 */
int jjmatchedPos;
int jjmatchedKind;

/** Get the next Token. */
public Token getNextToken() 
{
  Token matchedToken;
  // Number of characters consumed by the last match attempt, used to rewind surplus lookahead and
  // to decide whether an error has any text.
  int curPos = 0;

  EOFLoop :
  for (;;)
  {   
   try   
   {     
      // Starting a token reads its first character; failing here means end of input, which is
      // returned as a kind 0 token.
      curChar = input_stream.BeginToken();
   }     
   catch(IOException e)
   {        
      jjmatchedKind = 0;
      matchedToken = jjFillToken();
      return matchedToken;
   }

   // Characters at or below 13 whose bit is set in 0x2600L are discarded one by one, each by
   // starting a new token so it is not part of the next token's text; reaching end of input while
   // skipping restarts the loop, which then returns the kind 0 token.
   try { input_stream.backup(0);
      while (curChar <= 13 && (0x2600L & (1L << curChar)) != 0L)
         curChar = input_stream.BeginToken();
   }
   catch (IOException e1) { continue EOFLoop; }
   // Clears the previous result so the sentinel check below detects whether this attempt matched
   // anything.
   jjmatchedKind = 0x7fffffff;
   jjmatchedPos = 0;
   curPos = jjMoveStringLiteralDfa0_0();
   if (jjmatchedKind != 0x7fffffff)
   {
      // Rewinds characters read beyond the accepted end: if the automaton consumed curPos = 5
      // characters but the last acceptance was at jjmatchedPos = 2, backup(2) leaves exactly three
      // characters in the token.
      if (jjmatchedPos + 1 < curPos)
         input_stream.backup(curPos - jjmatchedPos - 1);
      // Selects the word jjmatchedKind >> 6 and the bit jjmatchedKind & 077 in jjtoToken; kind 30,
      // for example, is bit 30 of word 0, which is set, so a Token is returned.
      if ((jjtoToken[jjmatchedKind >> 6] & (1L << (jjmatchedKind & 077))) != 0L)
      {
         matchedToken = jjFillToken();
         return matchedToken;
      }
      else
      {
         // Matched but not a returned kind, so the text is dropped and scanning starts again at
         // the next character.
         continue EOFLoop;
      }
   }
   // No state accepted: the error position starts at the end of what was read, and error_after
   // carries the consumed text only when more than one character was read.
   int error_line = input_stream.getEndLine();
   int error_column = input_stream.getEndColumn();
   String error_after = null;
   boolean EOFSeen = false;
   // Probes one character ahead to tell end of input apart from a plain bad character; when the
   // read succeeds, the probe is rewound with backup(1).
   try { input_stream.readChar(); input_stream.backup(1); }
   catch (IOException e1) {
      EOFSeen = true;
      error_after = curPos <= 1 ? "" : input_stream.GetImage();
      // At end of input the reported position moves past the offending character: to column 0 of
      // the next line after '\n' or '\r', otherwise one column right.
      if (curChar == '\n' || curChar == '\r') {
         error_line++;
         error_column = 0;
      }
      else
         error_column++;
   }
   if (!EOFSeen) {
      // Without end of input, one more character is rewound before taking the image, so the text
      // reported excludes the offending character.
      input_stream.backup(1);
      error_after = curPos <= 1 ? "" : input_stream.GetImage();
   }
   throw new TokenMgrError(EOFSeen, curLexState, error_line, error_column, error_after, curChar, TokenMgrError.LEXICAL_ERROR);
  }
}

/**
 * Adds a state to the next list at most once per round: the stamp in jjrounds is compared with
 * jjround and updated on the first add.
 */
private void jjCheckNAdd(int state)
{
   if (jjrounds[state] != jjround)
   {
      jjstateSet[jjnewStateCnt++] = state;
      jjrounds[state] = jjround;
   }
}
/**
 * Pushes jjnextStates[start..end] inclusive with no duplicate check; the do-while always pushes at
 * least the first entry.
 */
private void jjAddStates(int start, int end)
{
   do {
      jjstateSet[jjnewStateCnt++] = jjnextStates[start];
   } while (start++ != end);
}
/**
 * Both states get the once-per-round check, in the order given.
 */
private void jjCheckNAddTwoStates(int state1, int state2)
{
   jjCheckNAdd(state1);
   jjCheckNAdd(state2);
}

/**
 * Inclusive range like jjAddStates but each state passes the once-per-round check, so overlapping
 * successor lists cannot fill a half of jjstateSet with repeats.
 */
private void jjCheckNAddStates(int start, int end)
{
   do {
      jjCheckNAdd(jjnextStates[start]);
   } while (start++ != end);
}

}
