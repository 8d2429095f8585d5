package com.ibm.oslc.query.parser.where;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class OslcWhereParserTokenManagerTest {

	private static List<String> tokenize(String where) {
		OslcWhereParserTokenManager tokens = new OslcWhereParserTokenManager(new JavaCharStream(new StringReader(where)));
		List<String> result = new ArrayList<String>();
		for (Token t = tokens.getNextToken(); t.kind != OslcWhereParserConstants.EOF; t = tokens.getNextToken()) {
			result.add(t.kind + ":" + t.image);
		}
		return result;
	}

	@Test
	public void tokenizesTermAndInList() {
		assertEquals(Arrays.asList("10:dcterms:title", "6:=", "9:\"Login\"", "4: ", "8:and", "4: ", "10:oslc:shortTitle", "4: ",
				"7:in", "4: ", "29:[", "9:\"a\"", "30:,", "9:\"b\"", "31:]"),
				tokenize("dcterms:title=\"Login\" and oslc:shortTitle in [\"a\",\"b\"]"));
	}

	@Test
	public void rejectsUriReference() {
		try {
			tokenize("<http://x>");
			fail();
		} catch (TokenMgrError e) {
			assertEquals(TokenMgrError.LEXICAL_ERROR, e.errorCode);
			assertEquals("Lexical error at line 1, column 7.  Encountered: \"/\" (47), after : \"\"", e.getMessage());
		}
	}
}
