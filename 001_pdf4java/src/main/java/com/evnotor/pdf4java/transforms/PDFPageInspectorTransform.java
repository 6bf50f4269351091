/*
 * Records every operator of a page into a PDFContentStreamOperatorCollection without rewriting the
 * page. run parses each content stream in order with OperatorTransformParser, which hands each
 * operator to transformOperator.
 */
package com.evnotor.pdf4java.transforms;

import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.core.io.internal.PDFBlockStream;
import com.evnotor.pdf4java.graphics.operators.PDFContentStreamOperator;
import com.evnotor.pdf4java.internal.contentstream.PageUtils;
import com.evnotor.pdf4java.graphics.operators.PDFContentStreamOperatorCollection;
import com.evnotor.pdf4java.graphics.operators.PDFDisplayFormXObjectOperator;
import com.evnotor.pdf4java.transforms.operators.OperatorTransformParser;

import java.util.ArrayList;
import java.util.HashSet;

public class PDFPageInspectorTransform extends PDFPageTransform {

	/**
	 * Accumulates operators across calls; run does not clear it.
	 */
	private PDFContentStreamOperatorCollection operators;
	
	public PDFPageInspectorTransform() {
		operators = new PDFContentStreamOperatorCollection();
	}
	
	public PDFContentStreamOperatorCollection getOperators() {
		return operators;
	}

	@Override
	protected void transformOperator(PDFContentStreamOperator operator, ArrayList<PDFContentStreamOperator> cache) {
		operators.add(operator);
		// Every operator is recorded, but only form XObject display operators are passed on into
		// cache.
		PDFDisplayFormXObjectOperator op = operator instanceof PDFDisplayFormXObjectOperator ? (PDFDisplayFormXObjectOperator) operator : null;
		if(op != null) {
			cache.add(op);
		}
	}
	
	@Override
	public void run(HashSet<PDFCosDictionary> ancestors) {
		// Each run starts with a fresh output stream and operator list and calls setup before
		// parsing. If the page has no contents array, only setup and cleanUp run; otherwise
		// handleEndParsing runs once after the last stream.
		streamStack.push(new PDFBlockStream());
		contentOperators = new ArrayList<PDFContentStreamOperator>();
		setup();
		PDFCosArray contents = PageUtils.getContentsArray(page.getContentStreamContainer());
		if(contents != null) {
			OperatorTransformParser parser = new OperatorTransformParser(null, this, buffer);
			parser.setContext(page);
			for(int i = 0; i < contents.length(); i++) {
				PDFCosStream stream = contents.getAsCosStream(i, null);
				if(stream != null) {
					parser.parseContent(stream.getDecodedStream(), false, false, ancestors);
				}
			}
			parser.handleEndParsing();
		}
		cleanUp();
	}
}
