package com.evnotor.pdf4java.core.internal;

import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosDictionaryContainer;
import com.evnotor.pdf4java.core.cos.PDFCosDocumentCatalog;
import com.evnotor.pdf4java.core.cos.PDFCosIndirectReference;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosNull;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;
import com.evnotor.pdf4java.core.cos.PDFCosObject;
import com.evnotor.pdf4java.core.cos.PDFCosObjectType;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.core.cos.internal.PDFCustomCosNames;
import com.evnotor.pdf4java.core.encodings.internal.PdfDocEncodings;
import com.evnotor.pdf4java.core.exceptions.PDFInvalidDataException;
import com.evnotor.pdf4java.core.internal.parser.PDFParser;
import com.evnotor.pdf4java.core.internal.parser.TokenType;
import com.evnotor.pdf4java.core.internal.utility.CodePointUtils;
import com.evnotor.pdf4java.core.internal.utility.Utils;
import com.evnotor.pdf4java.core.io.SeekOrigin;
import com.evnotor.pdf4java.core.io.Stream;
import com.evnotor.pdf4java.core.io.internal.PDFBlockStream;
import com.evnotor.pdf4java.core.io.internal.PDFInputStream;
import com.evnotor.pdf4java.core.io.internal.PDFStream;
import com.evnotor.pdf4java.core.security.PDFNoCryptSecurityHandler;
import com.evnotor.pdf4java.core.security.PDFSecurityHandler;
import com.evnotor.pdf4java.core.security.PDFStandardSecurityHandler;
import com.evnotor.pdf4java.internal.contentstream.CosObjectCopier;
import com.evnotor.pdf4java.internal.contentstream.PageUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Stack;

/**
 * Provides access to the contents of a PDF file that is read from a stream.
 */
public class CosFileReader {
	private PDFInputStream input;
	private PDFParser parser;
	private PDFSecurityHandler securityHandler;
	private String pdfVersion;
	private long xrefOffset;
	private boolean xrefTypeDetected;
	private boolean usesXRefStreams;
	private ArrayList<PDFCosDictionary> trailers;
	private PDFCosDocumentCatalog catalog;
	private PDFCosDictionary ocProperties;
	private PDFCosDictionary acroForm;
	private PDFCosDictionaryContainer info;
	private CosObjectSlot[] xrefEntries;
	private ArrayList<PDFCosDictionaryContainer> pageList;
	private int pageCount;
	private ArrayList<Integer> pageObjectNumbers;
	private byte[] buffer = new byte[5 * 1024 * 1024]; // 5 MB internal buffer

	/**
	 * Initializes an instance of {@code PDFFileReader} for processing the specified
	 * stream.
	 *
	 * @param stream
	 *            {@link Stream} containing PDF data.
	 */
	public CosFileReader(Stream stream) {
		input = new PDFInputStream(stream);
		parser = new PDFParser(input);
		trailers = new ArrayList<PDFCosDictionary>();
		pageList = new ArrayList<PDFCosDictionaryContainer>();
		pageObjectNumbers = new ArrayList<Integer>();
	}

	public void loadStreams() {
		readCatalog();
	}

	public void loadPageTree() {
		getPagesRoot();
	}

	public void finishLoading() {
		collectPageObjectNumbers();
	}

	public ArrayList<PDFCosDictionaryContainer> getPageDictionaries() {
		return getPageList();
	}

	public PDFCosArray resolveObject(PDFCosIndirectReference objectId, PDFParser parser, boolean loadPartially, String objKey) {
		return getArray(objectId, securityHandler, loadPartially, objKey);
	}

	/** Gets an internal reference to the underlying instance of {@code PDFParser}. */
	public PDFParser getParser() {
		return parser;
	}

	/**
	 * Gets an internal reference to the underlying instance of
	 * {@code PDFSecurityHandler}.
	 */
	public PDFSecurityHandler getSecurityHandler() {
		return securityHandler;
	}

	/** The version of the PDF specification as given in the file header. */
	public String getPdfVersion() {
		return pdfVersion;
	}

	/**
	 * Gets the offset given by the last startxref keyword of this document.
	 */
	public long getXrefOffset() {
		return xrefOffset;
	}

	/**
	 * Returns {@code true} if this PDF uses cross-reference streams.
	 */
	public boolean isXRefStream() {
		return usesXRefStreams;
	}

	/**
	 * Returns the internal catalog of this document where all top-level
	 * information about the document can be accessed.
	 */
	public PDFCosDocumentCatalog getCatalog() {
		return catalog;
	}

	/** Gets optional content properties dictionary of this document. */
	public PDFCosDictionary getOcProperties() {
		return ocProperties;
	}

	/** Gets the interactive form dictionary of this document. */
	public PDFCosDictionary getAcroForm() {
		return acroForm;
	}

	/** Gets document info dictionary of this document. */
	public PDFCosDictionaryContainer getInfo() {
		return info;
	}

	/** Internal references to all objects of the PDF file. */
	public CosObjectSlot[] getXrefEntries() {
		return xrefEntries;
	}

	/**
	 * Internal references to page objects of the PDF file. If pages
	 * have been flattened, only references to leaf pages are in this collection.
	 */
	public ArrayList<PDFCosDictionaryContainer> getPageList() {
		return pageList;
	}

	/**
	 * Returns the number of physical pages in this document. This value may be
	 * different from the size of pageList if the page tree structure
	 * has not been flattened.
	 */
	public int getPageCount() {
		return pageCount;
	}

	public void setPageCount(int value) {
		pageCount = value;
	}

	/** Gets the count of objects contained in this PDF. */
	public long getXrefSize() {
		return xrefEntries.length;
	}

	/**
	 * Loads document data from PDF file which is provided via input stream.
	 *
	 * @param password
	 *            password to decrypt encrypted document
	 * @param checkConsistency
	 *            If true, the security handler is initialized with the password
	 *            and the root node of the page tree is checked
	 * @return true, if the PDF file could be opened
	 */
	public boolean open(String password, boolean checkConsistency) {

		// load xref trailer
		boolean loaded = false;
		int headerOffset = findHeaderOffset();
		if (headerOffset >= 0) {
			xrefOffset = findStartXrefOffset();

			if (xrefOffset > 0) {
				// read cross-references chain to load xref entries
				loaded = readXrefChain(buffer, xrefOffset, headerOffset);
				if (loaded) {
					for (int i = 0; i < xrefEntries.length; i++)
						if (xrefEntries[i] != null && xrefEntries[i].getEntryType() == 'n')
							if (xrefEntries[i].getOffset() < 0 || xrefEntries[i].getOffset() >= input.getLength()) {
								loaded = false;
								break;
							}
				}
			}
		}

		if (loaded) {
			// initialize security handler
			if (checkConsistency)
				initSecurity(password);
			else
				securityHandler = new PDFNoCryptSecurityHandler();

			// load document catalog
			PDFCosDictionaryContainer catalogContainer = null;
			PDFCosIndirectReference catalogReference = trailers.get(0).getAsCosIndirectReference(PDFCosNames.Root,
					null);
			if (catalogReference != null)
				catalogContainer = (PDFCosDictionaryContainer) getObject(catalogReference, securityHandler, true, "");

			// check whether document catalog and root node could be decrypted
			loaded = catalogContainer != null;
			if (loaded) {
				PDFCosIndirectReference rootNode = catalogContainer.getAsCosIndirectReference(PDFCosNames.Pages, null);
				loaded = rootNode != null;
				if (loaded && checkConsistency) {
					loaded = getObject(rootNode, securityHandler, false, "") instanceof PDFCosDictionary;
				}
			}
		}
		return loaded;
	}

	/**
	 * Makes sure that the internal xref table can hold the specified number of
	 * entries.
	 */
	private void ensureXrefCapacity(int count) {
		if (xrefEntries == null)
			xrefEntries = new CosObjectSlot[count];
		else if (count > xrefEntries.length) {
			CosObjectSlot[] temp = new CosObjectSlot[count];
			System.arraycopy(xrefEntries, 0, temp, 0, xrefEntries.length);
			xrefEntries = temp;
		}
	}

	/**
	 * Returns the absolute offset where pdf header has been found or -1 if not
	 * found at all.
	 */
	public int findHeaderOffset() {
		// check header
		input.seek(0, SeekOrigin.BEGIN);
		input.read(buffer, 0, 1024);

		int offset;
		byte[] header = { '%', 'P', 'D', 'F', '-' }; // %PDF-
		offset = Utils.arrayIndexOf(buffer, 0, header);

		if (offset >= 0)
			pdfVersion = PdfDocEncodings.DEFAULT.getString(buffer, offset + 5, 3);

		return offset;
	}

	/**
	 * Returns the offset specified by the last startxref keyword in the
	 * document or -1 if no such offset can be found.
	 */
	public long findStartXrefOffset() {
		byte[] buffer = new byte[4 * 1024]; // the last 4 KB of the file are searched

		long found = -1;

		long pos = input.getLength() < buffer.length ? 0 : input.getLength() - buffer.length;

		input.seek(pos, SeekOrigin.BEGIN);

		int count;
		if ((count = input.read(buffer, 0, buffer.length)) > 0) {
			byte[] startxref = { 's', 't', 'a', 'r', 't', 'x', 'r', 'e', 'f' };

			// (9 == length of "startxref")
			for (int i = count - startxref.length; i >= 0; i--) {
				if (Utils.arrayCompare(buffer, i, startxref, 0, startxref.length)) {
					int start;
					// skip white space after the startxref keyword
					for (start = i + 9; start < count && Utils.isWhiteSpace(buffer[start]); start++) {
					}

					int length = start;

					while (length < count && buffer[length] >= 0x30 && buffer[length] <= 0x39) {
						length++;
					}

					return (long) CodePointUtils.parseNumber(buffer, start, length - start);
				}
			}
		}

		return found;
	}

	/**
	 * Reads all cross-reference tables and cross-reference streams of this
	 * document.
	 *
	 * @param buffer
	 *            buffer used for parsing the xref streams
	 * @param xrefOffset
	 *            absolute offset of xref table or stream
	 * @param headerOffset
	 *            Absolute offset of header in file.
	 * @return true, if xref could be read
	 */
	public boolean readXrefChain(byte[] buffer, long xrefOffset, int headerOffset) {
		return readXrefChain(buffer, xrefOffset, headerOffset, new HashSet<Long>());
	}

	private boolean readXrefChain(byte[] buffer, long xrefOffset, int headerOffset, HashSet<Long> visited) {
		if (!visited.add(xrefOffset))
			return true;

		if (readXrefAt(buffer, xrefOffset, headerOffset)) {
			// get trailer and read xref stream if any
			PDFCosDictionary trailerDict = trailers.get(trailers.size() - 1);
			long xrefStm = (long) trailerDict.getAsNumber(PDFCosNames.XRefStm, -1);
			if (xrefStm > 0)
				if (!readXrefChain(buffer, xrefStm, headerOffset, visited))
					return false;

			// read previous xref table if any
			long prev = (long) trailerDict.getAsNumber(PDFCosNames.Prev, -1);
			if (prev > 0) {
				if (prev == xrefOffset || prev >= input.getLength())
					return false;
				if (!readXrefChain(buffer, prev, headerOffset, visited))
					return false;
			}
			return true;
		}
		return false;
	}

	public boolean readXrefAt(byte[] buffer, long xrefOffset, int headerOffset) {
		/*
		 * Try to read the xref section at the given offset. Upon failure, it is read again at the header offset with
		 * all object offsets taken relative to the header.
		 */
		boolean loaded = false;
		int baseOffset = 0;
		int state = 0;

		while (state < 2) {
			// seek to xref offset
			input.seek(xrefOffset, SeekOrigin.BEGIN);

			// skip whitespaces
			int lead = input.readByte();

			while (Utils.isWhiteSpace(lead))
				lead = input.readByte();

			input.seek(-1, SeekOrigin.CURRENT);

			// Plain text xref table?
			if (lead == 'x') {
				if (xrefTypeDetected == false) {
					xrefTypeDetected = true;
					usesXRefStreams = false;
				}

				loaded = readXrefTable(buffer, baseOffset);
			}
			// Cross-reference stream?
			else if (lead >= 0x30 && lead <= 0x39)
				// any digit
			{
				if (xrefTypeDetected == false) {
					xrefTypeDetected = true;
					usesXRefStreams = true;
				}

				loaded = readXrefStream(buffer, baseOffset);
			}

			if (loaded || headerOffset == 0) {
				break;
			}

			state++;
			xrefOffset = headerOffset;
			baseOffset = headerOffset;
		}
		return loaded;
	}

	/**
	 * Reads trailer of the document from the plain-text cross-reference table.
	 *
	 * @param buffer
	 *            temporary buffer
	 * @param headerOffset
	 *            Absolute offset of header in file. When trying to rebuild xref,
	 *            we refer back to this offset when PDF object offsets are
	 *            recorded. It is zero when parsing a PDF file normally.
	 * @return true if the trailer dictionary could be loaded.
	 */
	private boolean readXrefTable(byte[] buffer, int headerOffset) {
		boolean success = false;
		TokenType[] tokenType = new TokenType[1];

		// read next token - it should be XREF keyword
		parser.getLexer().nextToken(buffer, tokenType);

		if (tokenType[0] != TokenType.XREF)
			return false;

		while (true) {
			parser.getLexer().skipWhiteSpace();

			int next = input.peek();
			// digit: start of a new subsection
			if (next >= 0x30 && next <= 0x39) {
				// read first object number
				int length = parser.getLexer().nextToken(buffer, tokenType);

				if (tokenType[0] != TokenType.INTEGER)
					return false;

				int first = (int) CodePointUtils.parseNumber(buffer, 0, length);

				// read number of entries in the subsection
				length = parser.getLexer().nextToken(buffer, tokenType);

				if (tokenType[0] != TokenType.INTEGER)
					return false;

				int count = (int) CodePointUtils.parseNumber(buffer, 0, length);

				// every object number of the file has an entry of its own, so the numbers stay below the file size
				if (first < 0 || count < 0 || (long) first + count > input.getLength())
					return false;

				ensureXrefCapacity(first + count);

				// read xref entries
				for (int i = first; i < first + count; i++) {
					// read offset of the object
					length = parser.getLexer().nextToken(buffer, tokenType);

					if (tokenType[0] != TokenType.INTEGER)
						return false;

					long pos = (long) CodePointUtils.parseNumber(buffer, 0, length);

					// read generation
					length = parser.getLexer().nextToken(buffer, tokenType);

					if (tokenType[0] != TokenType.INTEGER)
						return false;

					int generation = (int) CodePointUtils.parseNumber(buffer, 0, length);

					// read object type
					parser.getLexer().nextToken(buffer, tokenType);

					char type = (char) buffer[0];

					// a subsection that wrongly starts at 1: the head of the free list belongs to object 0
					if (pos == 0 && generation == 65535 && type == 'f' && i == 1) {
						i = 0;
						first = 0;
					}

					// keep an entry that has already been read
					if (xrefEntries[i] == null)
						xrefEntries[i] = new CosObjectSlot(pos + headerOffset, generation, type);
				}
			} else
				break;
		}

		if (xrefEntries != null && xrefEntries.length != 0) {
			// read trailer keyword
			parser.getLexer().nextToken(buffer, tokenType);

			if (tokenType[0] == TokenType.TRAILER) {
				// read trailer dictionary
				parser.getLexer().nextToken(buffer, tokenType);

				if (tokenType[0] == TokenType.OPENDICTIONARY) {
					PDFCosDictionary trailerDict = parser.readDictionary(buffer, 0, 0);

					if (trailerDict != null) {
						PDFCosStream trailerDictStream = trailerDict.convertToStreamDictionary();
						trailers.add(trailerDictStream);
						success = true;
					}
				}
			}
		}
		return success;
	}

	/**
	 * Reads a cross-reference stream.
	 *
	 * @param buffer
	 *            temporary buffer
	 * @param headerOffset
	 *            Absolute offset of header in file.
	 * @return true if xref stream could be loaded.
	 */
	public boolean readXrefStream(byte[] buffer, int headerOffset) {
		boolean success = false;

		// read xref stream
		PDFCosStream xrefStream = (PDFCosStream) parser.readObject(buffer, true, "");

		if (xrefStream != null) {
			trailers.add(xrefStream);

			int xrefSize = (int) xrefStream.getAsNumber(PDFCosNames.Size, 0);
			if (xrefSize < 0 || xrefSize > input.getLength())
				return false;
			ensureXrefCapacity(xrefSize);

			if (xrefStream.getSourceObjectNumber() >= xrefEntries.length) {
				ensureXrefCapacity((int) (xrefStream.getSourceObjectNumber() + 1));
			}

			success = readXrefStreamSubsections(xrefStream, xrefSize, headerOffset);
		}

		return success;
	}

	/**
	 * Reads cross-reference data from a stream.
	 *
	 * @param xrefStream
	 *            xref stream.
	 * @param xrefSize
	 *            Object number count.
	 * @param headerOffset
	 *            Absolute offset of header in file.
	 * @return true if xref stream could be loaded.
	 */
	public boolean readXrefStreamSubsections(PDFCosStream xrefStream, int xrefSize, int headerOffset) {
		boolean success = false;
		PDFCosObject xrefEntrySize = xrefStream.getAsCosArray(PDFCosNames.W, null);

		if (xrefEntrySize != null) {
			int width0 = ((PDFCosArray) xrefEntrySize).getAsInt(0);
			int width1 = ((PDFCosArray) xrefEntrySize).getAsInt(1);
			int width2 = ((PDFCosArray) xrefEntrySize).getAsInt(2);

			PDFBlockStream stream = (PDFBlockStream) xrefStream.getDecodedStream();

			// read "Index" array
			PDFCosArray xrefIndex = xrefStream.getAsCosArray(PDFCosNames.Index, null);

			if (xrefIndex == null) {
				success = readXrefStreamRows(stream, 0, xrefSize, width0, width1, width2, headerOffset);
			} else {
				for (int i = 0; i < xrefIndex.length(); i += 2)
					success = readXrefStreamRows(stream, xrefIndex.getAsInt(i), xrefIndex.getAsInt(i + 1), width0,
							width1, width2, headerOffset);
			}
		}
		return success;
	}

	public boolean readXrefStreamRows(PDFBlockStream stream, int pos, int count, int width0, int width1, int width2,
			int headerOffset) {

		int type = 0;
		int offset = 0;
		int generation = 0;
		if (pos < 0 || count < 0 || (long) pos + count > xrefEntries.length)
			return false;
		for (int i = pos; i < pos + count; i++) {
			int objType = 0;
			long objOffset = 0;
			int objGeneration = 0;

			for (int j = 0; j < width0; j++) {
				objType = (objType << 8) + stream.readByte();
			}
			for (int j = 0; j < width1; j++) {
				objOffset = (objOffset << 8) + stream.readByte();
			}
			for (int j = 0; j < width2; j++) {
				objGeneration = (objGeneration << 8) + stream.readByte();
			}
			// existing entries are not overwritten, except the free ones of a hybrid file's table
			// for objects that its xref stream places in object streams
			if (xrefEntries[i] == null || (objType == 2 && xrefEntries[i].getEntryType() == 'f')) {
				switch (width0 == 0 ? 1 : objType) {
				case 0:
					objType = 'f';
					break;
				case 1:
					objType = 'n';
					break;
				case 2:
					objType = 'o';
					break;
				default:
					objType = 0;
					break;
				}

				long entryOffset = width1 == 0 ? 0 : objOffset;
				if (objType == 'n') {
					entryOffset += headerOffset;
				}

				objGeneration = width2 == 0 ? 0 : objGeneration;

				xrefEntries[i] = new CosObjectSlot(entryOffset, objGeneration, (char) objType);
			}
		}

		return true;
	}

	/** Gets a reference to the PDF object with specified object ID. */
	public PDFCosObject getObject(PDFCosIndirectReference objectId, PDFSecurityHandler decryptor, boolean loadPartially,
			String objKey) {

		HashMap<Integer, PDFCosStream> partlyRead = new HashMap<Integer, PDFCosStream>();

		PDFCosObject returnObject = null;
		PDFCosStream streamObject;

		int objectNumber = (int) objectId.getObjectNumber();

		if (objectNumber <= 0 || objectNumber >= xrefEntries.length)
			return null;

		CosObjectSlot xrefEntry = xrefEntries[objectNumber];

		if (xrefEntry != null) {
			returnObject = xrefEntry.getObject();

			streamObject = (returnObject instanceof PDFCosStream) ? (PDFCosStream) returnObject : null;
			boolean partialLoadCheck = streamObject != null && streamObject.getIsLoadedPartially() && loadPartially;

			if (returnObject == null || partialLoadCheck) {
				char entryType = xrefEntry.getEntryType();

				switch (entryType) {
				case 'f':
					returnObject = PDFCosNull.NULL;
					break;
				case 'n': // object is in use
				{
					input.seek(xrefEntry.getOffset(), SeekOrigin.BEGIN);
					returnObject = parser.readObject(buffer, loadPartially, objKey);

					PDFCosDictionaryContainer dictionaryContainer;
					dictionaryContainer = returnObject instanceof PDFCosDictionaryContainer
							? (PDFCosDictionaryContainer) returnObject : null;
					if (dictionaryContainer != null) {
						dictionaryContainer.setFileOffset(xrefEntry.getOffset());
					}

					streamObject = returnObject instanceof PDFCosStream ? (PDFCosStream) returnObject : null;
					if (streamObject != null && streamObject.getStreamSourceOffset() > 0
							&& streamObject.getInternalStream() == null && loadPartially) {
						partlyRead.put(objectNumber, streamObject);
					}
				}
					break;

				case 'o': // object is in a stream
				{
					PDFCosObject stmObj = getObject(new PDFCosIndirectReference((int) xrefEntry.getOffset(), 0), decryptor,
							true, "");

					PDFCosStream oStm = stmObj instanceof PDFCosStream ? (PDFCosStream) stmObj : null;

					if (oStm != null) {
						loadObjectStream(oStm, objectNumber);
						returnObject = xrefEntries[objectNumber].getObject();

						PDFCosDictionary oStmDict;
						oStmDict = returnObject instanceof PDFCosDictionary ? (PDFCosDictionary) returnObject : null;
						if (oStmDict != null) {
							PDFCosDictionaryContainer container = new PDFCosDictionaryContainer(oStmDict);
							container.setSourceObjectNumber(objectNumber);
							container.setOriginalObjectNumber(objectNumber);
							xrefEntries[objectNumber].setObject(container);

							returnObject = container;
						}
					}
				}
					break;

				// object is not used or not included
				default:
					break;
				}

				xrefEntry.setObject(returnObject);
			}
		}

		if (!partlyRead.isEmpty()) {
			loadStreams(partlyRead);
		}

		return returnObject;
	}

	/**
	 * Resolves a reference to some object from the corresponding cross-reference table entry.
	 */
	public PDFCosStream getStream(PDFCosIndirectReference objectId, PDFSecurityHandler decryptor,
			boolean loadPartially, String objKey) {
		PDFCosObject returnObject = getObject(objectId, decryptor, loadPartially, objKey);
		PDFCosStream returnStream;
		returnStream = returnObject instanceof PDFCosStream ? (PDFCosStream) returnObject : null;
		return returnStream;
	}

	/**
	 * Resolves a reference to some object from the corresponding cross-reference table entry.
	 */
	public PDFCosDictionary getDictionary(PDFCosIndirectReference objectId, PDFSecurityHandler decryptor,
			boolean loadPartially, String objKey) {
		PDFCosObject returnObject = getObject(objectId, decryptor, loadPartially, objKey);
		PDFCosDictionary returnDictionary;
		returnDictionary = returnObject instanceof PDFCosDictionary ? (PDFCosDictionary) returnObject : null;
		return returnDictionary;
	}

	/**
	 * Resolves a reference to some object from the corresponding cross-reference table entry.
	 */
	public PDFCosArray getArray(PDFCosIndirectReference objectId, PDFSecurityHandler decryptor, boolean loadPartially,
			String objKey) {
		PDFCosObject returnObject = getObject(objectId, decryptor, loadPartially, objKey);
		PDFCosArray returnArray;

		returnArray = returnObject instanceof PDFCosArray ? (PDFCosArray) returnObject : null;
		return returnArray;
	}

	/**
	 * Resolves a reference to some object from the corresponding cross-reference table entry.
	 */
	public PDFCosNumber getNumber(PDFCosIndirectReference objectId, PDFSecurityHandler decryptor, boolean loadPartially,
			String objKey) {
		PDFCosObject returnObject = getObject(objectId, decryptor, loadPartially, objKey);
		PDFCosNumber returnNumber;
		returnNumber = returnObject instanceof PDFCosNumber ? (PDFCosNumber) returnObject : null;
		return returnNumber;
	}

	/**
	 * Loads the objects of an object stream into the xref entries that refer to it.
	 */
	private void loadObjectStream(PDFCosStream objStm, int objNumStart) throws PDFInvalidDataException {
		int N = (int) objStm.getAsNumber(PDFCosNames.N, 0);
		int first = (int) objStm.getAsNumber(PDFCosNames.First, 0);

		PDFBlockStream stmBuffer = (PDFBlockStream) objStm.getDecodedStream();

		// each object of the stream takes at least one byte of its header
		if (N < 0 || stmBuffer == null || N > stmBuffer.getLength())
			return;

		int[] objectNumbers = new int[N];
		int[] objectOffsets = new int[N];

		PDFParser stream = new PDFParser(stmBuffer);

		TokenType[] tokenType = { TokenType.NULL };
		for (int i = 0; i < N; i++) {
			// object number
			int length = stream.getLexer().nextToken(buffer, tokenType);
			if (tokenType[0] == TokenType.INTEGER)
				objectNumbers[i] = (int) CodePointUtils.parseNumber(buffer, 0, length);

			// offset
			length = stream.getLexer().nextToken(buffer, tokenType);
			if (tokenType[0] == TokenType.INTEGER)
				objectOffsets[i] = (int) CodePointUtils.parseNumber(buffer, 0, length);
		}

		for (int i = 0; i < N; i++) {
			if (objectNumbers[i] < 1 || objectNumbers[i] >= xrefEntries.length)
				continue;

			// go to object data
			long position = first + objectOffsets[i];
			stmBuffer.seek(position, SeekOrigin.BEGIN);

			PDFCosObject pdfObject = stream.readCompressedObject(buffer, objectNumbers[i]);

			if (xrefEntries[objectNumbers[i]] != null) {
				if (xrefEntries[objectNumbers[i]].getEntryType() == 'o') {
					if (xrefEntries[objectNumbers[i]].getOffset() == objStm.getSourceObjectNumber())
						xrefEntries[objectNumbers[i]].setObject(pdfObject);
				}
			}
		}
		return;
	}

	/**
	 * Resolves all indirect references that are contained in the document
	 * recursively.
	 */
	public void resolveAllReferences() {
		for (int i = 0; i < xrefEntries.length; i++) {
			if (xrefEntries[i] != null) {
				if (xrefEntries[i].getObject() != null) {
					switch (xrefEntries[i].getObject().getType()) {
					case COS:
					case DICTIONARY:
						resolveDictionaryReferences((PDFCosDictionary) xrefEntries[i].getObject());
						break;
					case ARRAY:
						resolveArrayReferences((PDFCosArray) xrefEntries[i].getObject());
						break;
					default:
						break;
					}
				}
			}
		}

		// resolve the pages that are not backed by an object of the file
		for (int i = 0; i < pageList.size(); i++)
			if (pageList.get(i).getOriginalObjectNumber() == 0)
				resolveDictionaryReferences(pageList.get(i));
	}

	/**
	 * Resolves all indirect references that are contained in the specified
	 * dictionary recursively.
	 *
	 * @param dict
	 *            dictionary
	 */
	private void resolveDictionaryReferences(PDFCosDictionary dict) {
		for (PDFCosName key : dict.getItems().keySet()) {
			switch (dict.get(key).getType()) {
			case DICTIONARY:
				resolveDictionaryReferences(dict.getAsCosDictionary(key, null));
				break;
			case ARRAY:
				resolveArrayReferences(dict.getAsCosArray(key, null));
				break;
			case INDIRECTREFERENCE:
				PDFCosObject obj = getObject(dict.getAsCosIndirectReference(key, null), securityHandler, true, "");

				if (obj == null) {
					obj = PDFCosNull.NULL;
				}

				dict.put(key, obj);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Resolves all indirect references that are contained in the specified
	 * array recursively.
	 *
	 * @param arr
	 *            array
	 */
	private void resolveArrayReferences(PDFCosArray arr) {
		for (int i = 0; i < arr.length(); i++) {
			switch (arr.get(i).getType()) {
			case DICTIONARY:
				resolveDictionaryReferences(arr.getAsCosDictionary(i, null));
				break;
			case ARRAY:
				resolveArrayReferences(arr.getAsCosArray(i, null));
				break;
			case INDIRECTREFERENCE:
				PDFCosObject obj = getObject(arr.getAsCosIndirectReference(i, null), securityHandler, true, "");

				if (obj == null)
					obj = PDFCosNull.NULL;

				arr.set(i, obj);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Returns the index of a page with the specified object number among the
	 * list of pages in this document.
	 */
	public int findPageIndexByObjectNumber(long objectNumber) {
		return pageObjectNumbers.indexOf((int) objectNumber);
	}

	/**
	 * Returns a page dictionary by the specified page number sequentially.
	 * Attributes of page dictionary from outer nodes are not inherited.
	 */
	public PDFCosDictionary getPage(int pageNumber) throws IllegalArgumentException {

		if (pageNumber < 0 || pageNumber >= pageCount)
			throw new IllegalArgumentException("pageNumber");

		return findPageInTree(catalog.getAsCosDictionary(PDFCosNames.Pages, null), pageNumber, new int[] { 0 });
	}

	/** Finds the page dictionary for the specified page. */
	private PDFCosDictionary findPageInTree(PDFCosDictionary dict, int pageNumber, int[] page) {
		// node found
		if ((dict.getAsString(PDFCosNames.Type, "").equals("/Page") || dict.get(PDFCosNames.Kids) == null)
				&& pageNumber == page[0])
			return dict;

		// jump to subtree with that page
		int kidsCount = (int) dict.getAsNumber(PDFCosNames.Count, 1);

		if (pageNumber >= page[0] && pageNumber < page[0] + kidsCount) {
			PDFCosArray kids = dict.getAsCosArray(PDFCosNames.Kids, null);
			if (kids == null) {
				PDFCosIndirectReference kidsRef = dict.getAsCosIndirectReference(PDFCosNames.Kids, null);
				if (kidsRef != null) {
					PDFCosObject kidsObj = getObject(kidsRef, securityHandler, true, "");
					kids = kidsObj instanceof PDFCosArray ? (PDFCosArray) kidsObj : null;
				}
			}

			if (kids == null)
				return null;

			PDFCosDictionary kid = null;
			for (int i = 0; i < kids.length(); i++) {
				PDFCosDictionary obj = kids.getAsCosDictionary(i, null);
				if (obj == null) {
					PDFCosIndirectReference kidsRef = kids.getAsCosIndirectReference(i, null);
					if (kidsRef != null) {
						PDFCosObject kidsObj = getObject(kidsRef, securityHandler, true, "");
						obj = kidsObj instanceof PDFCosDictionary ? (PDFCosDictionary) kidsObj : null;
					}
				}
				kid = obj == null ? null : findPageInTree(obj, pageNumber, page);
				if (kid != null)
					return kid;
			}
		} else
			page[0] += kidsCount;

		// node not found
		return null;
	}

	public void resolveReferencesDeep(PDFCosObject obj, boolean resetSourceObjectNumber,
			boolean enableRecordingSourceNumbers) {

		// Scan object graph and resolve dictionary and indirect objects
		Stack<PDFCosObject> stack = new Stack<PDFCosObject>();
		stack.push(obj);

		int check = 0;
		while (!stack.isEmpty()) {
			PDFCosObject current = stack.pop();

			switch (current.getType()) {
			case COS:
			case DICTIONARY:
				if (current.getType() == PDFCosObjectType.COS && resetSourceObjectNumber) {
					((PDFCosDictionaryContainer) current).setSourceObjectNumber(0);
					((PDFCosDictionaryContainer) current).setModified(true);
				}

				PDFCosDictionary obj2 = (PDFCosDictionary) current;
				for (PDFCosName key : obj2.getItems().keySet()) {
					PDFCosObject value = obj2.get(key);
					boolean f = value.isLoadRequired();
					PDFCosObjectType t = value.getType();

					if (t == PDFCosObjectType.INDIRECTREFERENCE) {
						value = getObject((PDFCosIndirectReference) value, securityHandler, enableRecordingSourceNumbers, "");
						if (value != null) {
							PDFCosObject reference = obj2.get(key);
							t = value.getType();
							obj2.put(key, value);
							if (value.getType() == PDFCosObjectType.COS) {
								t = PDFCosObjectType.DICTIONARY;
								String type = ((PDFCosDictionary) value).getAsString(PDFCosNames.Type, "");
								if (type.equals("/Page") || type.equals("/Pages")) {
									// pages stay referenced
									t = PDFCosObjectType.INDIRECTREFERENCE;
									obj2.put(key, reference);
								}
							}
							f = value.isLoadRequired();
						}
					}
					if (t == PDFCosObjectType.ARRAY || t == PDFCosObjectType.DICTIONARY || f)
						stack.push(value);
				}
				obj2.setModified(false);
				break;
			case ARRAY:
				PDFCosArray arr = (PDFCosArray) current;
				for (int i = 0; i < arr.length(); i++) {
					PDFCosObject arrObj = arr.get(i);
					PDFCosObjectType arrObjType = arrObj.getType();

					if (arrObjType == PDFCosObjectType.INDIRECTREFERENCE) {
						arrObj = getObject((PDFCosIndirectReference) arrObj, securityHandler, enableRecordingSourceNumbers, "");

						if (arrObj != null) {
							if (arrObj.getType() == PDFCosObjectType.COS) {
								if (PDFCosNames.Page.equals(((PDFCosDictionary) arrObj).get(PDFCosNames.Type)) == false) {
									arr.set(i, arrObj);
									arrObjType = PDFCosObjectType.DICTIONARY;
								}
							} else {
								arrObjType = arrObj.getType();
								arr.set(i, arrObj);
							}
						}
					}
					if (arrObjType == PDFCosObjectType.ARRAY || arrObjType == PDFCosObjectType.DICTIONARY) {
						if (arrObj != arr) {
							stack.push(arrObj);
						}
					}
				}
				arr.setModified(false);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Rebuilds the internal xref table by scanning the whole file for objects and
	 * trailers. Can find objects in broken files.
	 */
	public boolean rebuildXref(long offset) {

		input.setPosition(offset);
		trailers.clear();

		long filePosition = input.getPosition();
		input.read(buffer, 0, 1024);
		input.setPosition(filePosition);
		byte[] pdfHeader = { '%', 'P', 'D', 'F', '-' };
		int pdfHeaderPosition = Utils.arrayIndexOf(buffer, 0, pdfHeader);

		if (pdfHeaderPosition >= 0) {
			input.setPosition(filePosition + pdfHeaderPosition + 8);
		}

		PDFCosObject[] xEncrypt = { null };  // send by reference
		PDFCosObject[] xIDs = { null };      // send by reference
		PDFCosObject xRoot = null;
		PDFCosObject xInfo = null;
		PDFCosObject xPrev = null;

		long streamOffset = 0;
		// the last two integers that have been read and their file positions
		long prev = 0;
		long maxObjectNum = 0;
		long num = 0;
		long prevPosition = 0;
		long lastPosition = 0;

		PDFCosDictionary dictionary = null;
		PDFCosDictionary trailer = null;
		PDFCosStream streamDict = null;

		ArrayList<long[]> entryList = new ArrayList<long[]>();

		int tokenLength = 0;
		TokenType[] tokenType = new TokenType[1];
		do {
			filePosition = input.getPosition();
			tokenLength = parser.getLexer().nextToken(buffer, tokenType);

			if (tokenType[0] == TokenType.INTEGER) {
				prevPosition = lastPosition;
				prev = num;
				lastPosition = filePosition;
				num = (int) CodePointUtils.parseNumber(buffer, 0, tokenLength);
			}

			// "number generation obj": record object number, generation and offset
			if (tokenType[0] == TokenType.OBJ) {
				entryList.add(new long[] { prev, num, prevPosition });

				if (prev > maxObjectNum)
					maxObjectNum = prev;

				dictionary = readXRefObjectDictionary(xEncrypt, xIDs);

				if (dictionary != null && (dictionary.getAsString(PDFCosNames.Type, "").equals("/XRef"))) {
					if (dictionary.get(PDFCosNames.Encrypt) != null)
						xEncrypt[0] = dictionary.get(PDFCosNames.Encrypt);

					if (dictionary.get(PDFCosNames.ID) != null)
						xIDs[0] = dictionary.get(PDFCosNames.ID);

					if (dictionary.get(PDFCosNames.Root) != null)
						xRoot = dictionary.get(PDFCosNames.Root);

					if (dictionary.get(PDFCosNames.Info) != null)
						xInfo = dictionary.get(PDFCosNames.Info);

					if (dictionary.get(PDFCosNames.Prev) != null)
						xPrev = dictionary.get(PDFCosNames.Prev);

					streamDict = new PDFCosStream(dictionary.getItems());

					if (dictionary instanceof PDFCosStream)
						streamDict.setInternalStream(((PDFCosStream) dictionary).getInternalStream());

					streamDict.put(PDFCosNames.Size, new PDFCosNumber(maxObjectNum + 1));
					streamDict.put(PDFCosNames.Root, xRoot);
					streamDict.put(PDFCosNames.Encrypt, xEncrypt[0]);
					streamDict.put(PDFCosNames.Info, xInfo);
					streamDict.put(PDFCosNames.Prev, xPrev);
					streamDict.put(PDFCosNames.ID, xIDs[0]);

					trailers.add(0, streamDict);
				}
			}

			if (tokenType[0] == TokenType.OPENDICTIONARY) {
				trailer = parser.readDictionary(buffer, 0, 0);

				if (trailer == null)
					continue;

				if (trailer.get(PDFCosNames.Encrypt) != null)
					xEncrypt[0] = trailer.get(PDFCosNames.Encrypt);

				if (trailer.get(PDFCosNames.ID) != null)
					xIDs[0] = trailer.get(PDFCosNames.ID);

				if (trailer.get(PDFCosNames.Root) != null)
					xRoot = trailer.get(PDFCosNames.Root);

				if (trailer.get(PDFCosNames.Info) != null)
					xInfo = trailer.get(PDFCosNames.Info);

				if (trailer.get(PDFCosNames.Prev) != null)
					xPrev = trailer.get(PDFCosNames.Prev);

				trailer = new PDFCosDictionary();
				trailer.put(PDFCosNames.Size, new PDFCosNumber(maxObjectNum + 1));
				trailer.put(PDFCosNames.Root, xRoot);
				trailer.put(PDFCosNames.Encrypt, xEncrypt[0]);
				trailer.put(PDFCosNames.Info, xInfo);
				trailer.put(PDFCosNames.Prev, xPrev);
				trailer.put(PDFCosNames.ID, xIDs[0]);

				trailers.add(0, trailer);
			}

			if (tokenType[0] == TokenType.ERROR) {
				input.readByte(); // error tolerance: skip one byte
			}
		} while (tokenType[0] != TokenType.EOF);

		ensureXrefCapacity((int) (maxObjectNum + 1));

		for (int i = 0; i < entryList.size(); i++) {
			long[] entry = entryList.get(i);
			long index = entry[0];
			long gen = entry[1];
			long pos = entry[2];

			xrefEntries[(int) index] = new CosObjectSlot(pos, (int) gen, 'n');
		}

		for (int i = 0; i < trailers.size(); i++) {
			// load entries of xref streams found while rebuilding
			if (trailers.get(i) instanceof PDFCosStream) {
				streamDict = (PDFCosStream) trailers.get(i);
				readXrefStreamSubsections(streamDict, (int) streamDict.getAsNumber(PDFCosNames.Size, 0), 0);
			}
		}

		xrefEntries[0] = new CosObjectSlot(0, 65535, 'f');
		return true;
	}

	/**
	 * Reads the dictionary that follows an obj keyword. Encrypt and ID entries of XRef
	 * streams are passed back, and the data of XRef streams is loaded.
	 */
	private PDFCosDictionary readXRefObjectDictionary(PDFCosObject[] xEncrypt, PDFCosObject[] xIDs)
			throws PDFInvalidDataException {

		PDFCosDictionary dictionary = null;
		TokenType[] tokenType = new TokenType[1];

		long startPosition;
		long parametrizedStart;
		long length = 0;
		long position = 0;

		String dictionaryType = "";

		int tokenLength = 0;

		// read next token - it should be OPENDICTIONARY keyword
		tokenLength = parser.getLexer().nextToken(buffer, tokenType);

		if (tokenType[0] == TokenType.OPENDICTIONARY) {
			dictionary = parser.readDictionary(buffer, 0, 0);

			if (dictionary == null)
				throw new PDFInvalidDataException("Cannot parse dictionary.");

			dictionaryType = dictionary.getAsString(PDFCosNames.Type, "");

			if (dictionaryType.equals("/XRef")) {
				if (dictionary.get(PDFCosNames.Encrypt) != null)
					xEncrypt[0] = dictionary.get(PDFCosNames.Encrypt);

				if (dictionary.get(PDFCosNames.ID) != null)
					xIDs[0] = dictionary.get(PDFCosNames.ID);
			}

			// check to see if it's an Image dictionary
			String subtype = dictionary.getAsString(PDFCosNames.Subtype, "");

			length = (int) dictionary.getAsNumber(PDFCosNames.Length, 0);
			if (length == 0 && ((dictionary.get(PDFCosNames.Length) instanceof PDFCosIndirectReference)
					|| subtype.equals("/Image")))
				length++; // Image check
		}

		// it is possible that instead of a true stream, we got an indirect reference, so we'll check the next token
		position = parser.getInput().getPosition();

		tokenLength = parser.getLexer().nextToken(buffer, tokenType);

		if (tokenType[0] == TokenType.INTEGER && (dictionary != null)) {
			parser.getInput().setPosition(position);
			return dictionary;
		}

		while (tokenType[0] != TokenType.STREAM && tokenType[0] != TokenType.ENDOBJ
				&& tokenType[0] != TokenType.ERROR && tokenType[0] != TokenType.EOF) {
			// read next token - it should be STREAM keyword
			tokenLength = parser.getLexer().nextToken(buffer, tokenType);
		}

		if (tokenType[0] == TokenType.STREAM) {
			// skip the line break after the stream keyword
			if (input.readByte() == 0x0D && input.peek() == 0x0A)
				input.readByte();

			startPosition = input.getPosition();

			if (length > 0) {
				// test for the exact length
				parametrizedStart = startPosition + length;
				input.setPosition(parametrizedStart); // test for endstream

				// read next token - it should be ENDSTREAM keyword
				tokenLength = parser.getLexer().nextToken(buffer, tokenType);

				if (tokenType[0] != TokenType.ENDSTREAM) {
					input.setPosition(startPosition);

					byte[] stream = { 'e', 'n', 'd', 's', 't', 'r', 'e', 'a', 'm' }; // *** ENDSTREAM ***
					byte[] obj = { 'e', 'n', 'd', 'o', 'b', 'j' }; // *** ENDOBJ ***

					input.read(buffer, 0, obj.length);

					while (Utils.arrayCompare(buffer, 0, stream, 0, obj.length) == false
							&& Utils.arrayCompare(buffer, 0, obj, 0, obj.length) == false) {
						int readByte = input.readByte();

						if (readByte == -1)
							break;

						for (int i = 0; i < obj.length - 1; i++)
							buffer[i] = buffer[i + 1];

						buffer[obj.length - 1] = (byte) readByte;
					}

					position = input.getPosition();
					length = position - startPosition - obj.length;
				}

				// check for PDFCosStream
				if (dictionaryType.equals("/XRef")) {
					PDFCosStream streamDict = new PDFCosStream(dictionary.getItems());

					byte[] bytes = new byte[(int) length];
					input.setPosition(startPosition);
					input.read(bytes, 0, bytes.length);

					PDFBlockStream buff = new PDFBlockStream();
					buff.write(bytes, 0, bytes.length);

					streamDict.setInternalStream(buff);
					dictionary = streamDict;

					// set file position to end of object stream
					parametrizedStart = startPosition + length;
					input.setPosition(parametrizedStart);
				}
			} // if length > 0
		} // if STREAM

		return dictionary;
	}

	/**
	 * Loads document catalog from the object that the trailer's Root entry refers to.
	 */
	public void loadCatalog() {
		PDFCosIndirectReference trailerRoot = trailers.get(0).getAsCosIndirectReference(PDFCosNames.Root, null);

		if (trailerRoot != null) {
			CosObjectSlot[] entries = getXrefEntries();
			CosObjectSlot entry = entries[(int) trailerRoot.getObjectNumber()];

			catalog = new PDFCosDocumentCatalog(
					entry.getObject() instanceof PDFCosDictionary ? (PDFCosDictionary) entry.getObject() : null);
		}
	}

	/**
	 * Gets the bytes of the file ID value at the given position.
	 */
	public byte[] getFileId(int position) {
		PDFCosObject idTrail = trailers.get(0).get(PDFCosNames.ID);
		PDFCosArray id = idTrail instanceof PDFCosArray ? (PDFCosArray) idTrail : null;

		byte[] fileId = null;

		if (id != null && id.length() > position) {
			fileId = id.getAsCosString(position, null).getBinaryValue();
		}

		return fileId;
	}

	/**
	 * Initializes the security handler to decrypt objects of the PDF document if the PDF contains data that has been
	 * password protected.
	 */
	public void initSecurity(String userPassword) throws PDFInvalidDataException {
		PDFCosDictionaryContainer encrypt = null;

		if (trailers.isEmpty())
			throw new PDFInvalidDataException("PDF file does not contain any trailer Objects.");

		securityHandler = new PDFNoCryptSecurityHandler();
		encrypt = getEncryptDictionary();

		if (encrypt != null) {
			resolveReferencesDeep(encrypt, false, true);

			securityHandler = PDFStandardSecurityHandler.openSecurityHandler(encrypt, getFileId(0), userPassword);

			parser.setSecurityHandler(securityHandler);
		}
	}

	/** The trailer's encryption dictionary, indirect or stored directly in the trailer; null if none. */
	private PDFCosDictionaryContainer getEncryptDictionary() {
		PDFCosIndirectReference encryptRef = trailers.get(0).getAsCosIndirectReference(PDFCosNames.Encrypt, null);
		PDFCosObject encObj = encryptRef != null ? getObject(encryptRef, securityHandler, true, "")
				: trailers.get(0).get(PDFCosNames.Encrypt);
		if (encObj instanceof PDFCosDictionaryContainer)
			return (PDFCosDictionaryContainer) encObj;
		return encObj instanceof PDFCosDictionary ? new PDFCosDictionaryContainer((PDFCosDictionary) encObj) : null;
	}

	public boolean authenticate(String value, int openType) {
		PDFCosDictionaryContainer encrypt = null;
		boolean result = true;

		securityHandler = new PDFNoCryptSecurityHandler();

		{
			encrypt = getEncryptDictionary();
			if (encrypt != null) {
				resolveReferencesDeep(encrypt, false, true);

				byte[] id = getFileId(0);
				byte[][] reqOKey = new byte[1][];
				byte[][] reqUKey = new byte[1][];

				securityHandler = PDFStandardSecurityHandler.createFromEncryptDictionary(encrypt, id, value, reqOKey, reqUKey,
						new byte[1][], new byte[1][], new byte[1][]);

				switch (openType) {
				case 1:
					result = ((PDFStandardSecurityHandler) securityHandler).validateUserPassword(reqOKey[0],
							reqUKey[0]);
					break;
				case 2:
					result = ((PDFStandardSecurityHandler) securityHandler).validateOwnerPassword(reqOKey[0],
							reqUKey[0]);
					break;
				default:
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Reads the document catalog that the Root entry of the trailer refers to.
	 */
	public void readCatalog() throws PDFInvalidDataException {
		PDFCosIndirectReference trailerRoot = trailers.get(0).getAsCosIndirectReference(PDFCosNames.Root, null);

		if (trailerRoot == null)
			throw new PDFInvalidDataException("Root entry is missing in file trailer.");

		PDFCosObject catalogObject = getObject(trailerRoot, securityHandler, true, "");

		PDFCosDictionaryContainer catalogContainer = catalogObject instanceof PDFCosDictionaryContainer
				? (PDFCosDictionaryContainer) catalogObject : null;

		if (catalogContainer == null)
			throw new PDFInvalidDataException("Root Object is missing in PDF file.");

		catalog = new PDFCosDocumentCatalog(catalogContainer);
		catalog.setSourceObjectNumber(catalogContainer.getSourceObjectNumber());
		catalog.setOriginalObjectNumber(catalogContainer.getSourceObjectNumber());
		catalog.setFileOffset(catalogContainer.getFileOffset());
		xrefEntries[(int) catalogContainer.getSourceObjectNumber()].setObject(catalog);
	}

	public void loadOCProperties() {
		ocProperties = catalog.getAsCosDictionary(PDFCosNames.OCProperties, null);

		if (ocProperties == null) {
			PDFCosIndirectReference ocPropertiesRef = catalog.getAsCosIndirectReference(PDFCosNames.OCProperties,
					null);
			if (ocPropertiesRef != null) {
				PDFCosObject ocPropertiesObj = getObject(ocPropertiesRef, securityHandler, true, "");
				ocProperties = ocPropertiesObj instanceof PDFCosDictionary ? (PDFCosDictionary) ocPropertiesObj
						: null;
			}
		}

		// load OC Properties
		if (ocProperties != null) {
			// load default configuration
			PDFCosDictionary defaultConfig = ocProperties.getAsCosDictionary(PDFCosNames.D, null);

			if (defaultConfig == null) {
				PDFCosIndirectReference defaultConfigRef = ocProperties
						.getAsCosIndirectReference(PDFCosNames.D, null);
				if (defaultConfigRef != null) {
					PDFCosObject defaultConfigObj = getObject(defaultConfigRef, securityHandler, true, "");
					defaultConfig = defaultConfigObj instanceof PDFCosDictionary ? (PDFCosDictionary) defaultConfigObj : null;
				}

				if (defaultConfig != null)
					ocProperties.put(PDFCosNames.D, defaultConfig);
			}

			if (defaultConfig != null) {
				if (defaultConfig.getAsCosArray(PDFCosNames.ON, null) == null) {
					PDFCosIndirectReference onConfigRef = defaultConfig.getAsCosIndirectReference(PDFCosNames.ON,
							null);
					if (onConfigRef != null) {
						PDFCosObject onConfigObj = getObject(onConfigRef, securityHandler, true, "");
						PDFCosArray confObj = onConfigObj instanceof PDFCosArray ? (PDFCosArray) onConfigObj : null;
						if (confObj != null)
							defaultConfig.put(PDFCosNames.ON, confObj);
					}
				}

				if (defaultConfig.getAsCosArray(PDFCosNames.OFF, null) == null) {
					PDFCosIndirectReference offConfigRef = defaultConfig.getAsCosIndirectReference(PDFCosNames.OFF,
							null);
					if (offConfigRef != null) {
						PDFCosObject offConfigObj = getObject(offConfigRef, securityHandler, true, "");
						PDFCosArray confObj = offConfigObj instanceof PDFCosArray ? (PDFCosArray) offConfigObj : null;
						if (confObj != null)
							defaultConfig.put(PDFCosNames.OFF, confObj);
					}
				}

				if (defaultConfig.getAsCosArray(PDFCosNames.Locked, null) == null) {
					PDFCosIndirectReference lockedConfigRef = defaultConfig
							.getAsCosIndirectReference(PDFCosNames.Locked, null);
					if (lockedConfigRef != null) {
						PDFCosObject lockedConfigObj = getObject(lockedConfigRef, securityHandler, true, "");
						PDFCosArray confObj = lockedConfigObj instanceof PDFCosArray ? (PDFCosArray) lockedConfigObj : null;
						if (confObj != null)
							defaultConfig.put(PDFCosNames.Locked, confObj);
					}
				}
			}
		}
	}

	/** Loads the AcroForm dictionary. */
	public void loadAcroForm() {
		acroForm = catalog.getAsCosDictionary(PDFCosNames.AcroForm, null);

		if (acroForm == null) {
			PDFCosIndirectReference acroFormRef = catalog.getAsCosIndirectReference(PDFCosNames.AcroForm, null);
			if (acroFormRef != null) {
				PDFCosObject acroFormObj = getObject(acroFormRef, securityHandler, true, "");
				acroForm = acroFormObj instanceof PDFCosDictionary ? (PDFCosDictionary) acroFormObj : null;
			}
		}

		// load acroforms resources object
		if (acroForm != null) {
			PDFCosDictionary drDictionary = acroForm.getAsCosDictionary(PDFCosNames.DR, null);
			if (drDictionary == null) {
				PDFCosIndirectReference drDictionaryRef = acroForm.getAsCosIndirectReference(PDFCosNames.DR,
						null);
				if (drDictionaryRef != null) {
					PDFCosObject drDictionaryObj = getObject(drDictionaryRef, securityHandler, true, "");
					drDictionary = drDictionaryObj instanceof PDFCosDictionary ? (PDFCosDictionary) drDictionaryObj : null;
					if (drDictionary != null)
						acroForm.put(PDFCosNames.DR, drDictionary);
				}
			}

			if (drDictionary != null) {
				PDFCosDictionary fontDictionary = drDictionary.getAsCosDictionary(PDFCosNames.Font, null);

				if (fontDictionary == null) {
					PDFCosIndirectReference fontDictionaryRef = drDictionary
							.getAsCosIndirectReference(PDFCosNames.Font, null);
					if (fontDictionaryRef != null) {
						PDFCosObject fontDictionaryObj = getObject(fontDictionaryRef, securityHandler, true, "");
						fontDictionary = fontDictionaryObj instanceof PDFCosDictionary ? (PDFCosDictionary) fontDictionaryObj : null;
						if (fontDictionary != null)
							drDictionary.put(PDFCosNames.Font, fontDictionary);
					}
				}

				if (fontDictionary != null)
					resolveReferencesDeep(fontDictionary, false, true);
			}
		}
	}

	/**
	 * Loads the Info dictionary selected in the PDF file.
	 */
	public void loadInfo() {
		PDFCosIndirectReference trailerInfo = trailers.get(0).getAsCosIndirectReference(PDFCosNames.Info, null);

		if (trailerInfo != null) {
			PDFCosObject infoObject = getObject(trailerInfo, securityHandler, true, "");
			info = infoObject instanceof PDFCosDictionaryContainer ? (PDFCosDictionaryContainer) infoObject
					: null;
		}
	}

	/**
	 * Walks the page tree to look for missing pages and build flat list out of
	 * page objects.
	 */
	public void flattenPageTree() {
		PDFCosDictionary node = catalog.getAsCosDictionary(PDFCosNames.Pages, null);

		// set Parents
		collectPages(node);

		// flatten page tree
		pageList.clear();
		walkPageTree(node);
	}

	/**
	 * Loads the root page node dictionary, stores it in the catalog and reads the
	 * page count.
	 */
	public PDFCosDictionary getPagesRoot() throws PDFInvalidDataException {
		PDFCosIndirectReference rootNodeRef = catalog.getAsCosIndirectReference(PDFCosNames.Pages, null);

		if (rootNodeRef == null)
			throw new PDFInvalidDataException("Pages entry is missing in document catalog.");

		PDFCosDictionaryContainer rootNode = null;
		PDFCosObject rootNodeObj = getObject(rootNodeRef, securityHandler, true, "");

		if (rootNodeObj != null && (rootNodeObj.getType() == PDFCosObjectType.DICTIONARY || rootNodeObj.getType() == PDFCosObjectType.COS))
			rootNode = rootNodeObj.getType() == PDFCosObjectType.DICTIONARY
					? new PDFCosDictionaryContainer((PDFCosDictionary) rootNodeObj)
					: (PDFCosDictionaryContainer) rootNodeObj;
		else
			throw new PDFInvalidDataException("Pages Object is missing in PDF file.");

		if (rootNodeObj.getType() == PDFCosObjectType.DICTIONARY) {
			rootNode.setSourceObjectNumber(rootNodeRef.getObjectNumber());
			rootNode.setOriginalObjectNumber(rootNodeRef.getObjectNumber());
		}

		// save root node
		catalog.put(PDFCosNames.Pages, rootNode);

		// count pages
		if (rootNode.get(PDFCosNames.Count) != null
				&& rootNode.get(PDFCosNames.Count).getType() == PDFCosObjectType.INDIRECTREFERENCE) {
			PDFCosObject count = getObject(
					rootNode.getAsCosIndirectReference(PDFCosNames.Count, null),
					securityHandler, true, "");
			rootNode.put(PDFCosNames.Count, count);
		}

		pageCount = (int) rootNode.getAsNumber(PDFCosNames.Count, 0);

		return rootNode;
	}

	/**
	 * Initial full recursion through entire page tree (for later reflattening).
	 */
	private void collectPages(PDFCosDictionary node) {
		if (node.get(PDFCustomCosNames.Visited) != null)
			return;

		node.put(PDFCustomCosNames.Visited, PDFCosNull.NULL);

		// retrieve next node
		PDFCosArray kids = node.getAsCosArray(PDFCosNames.Kids, null);

		if (kids == null) {
			PDFCosIndirectReference kidsRef = node.getAsCosIndirectReference(PDFCosNames.Kids, null);

			if (kidsRef != null) {
				PDFCosObject kidsObj = getObject(kidsRef, securityHandler, true, "");
				kids = kidsObj instanceof PDFCosArray ? (PDFCosArray) kidsObj : null;
			}
		}

		// count of saved pages
		int countSetInMetaNode = (int) node.getAsNumber(PDFCosNames.Count, 0);

		if (kids != null) {
			if (kids.length() != countSetInMetaNode) {
				for (int i = 0; i < kids.length(); i++) {
					PDFCosIndirectReference kidRef = kids.getAsCosIndirectReference(i, null);
					if (kidRef != null) {
						PDFCosDictionary kid = getDictionary(kidRef, securityHandler, true, "");
						if (kid != null) {
							kid.put(PDFCosNames.Parent, node);
							kids.set(i, kid);
							collectPages(kid);
						}
					}
				}
				kids.setModified(false);
			} else
				for (int i = 0; i < kids.length(); i++) {
					PDFCosDictionary kid = kids.getAsCosDictionary(i, null);
					if (kid != null) {
						kid.put(PDFCosNames.Parent, node);
						PDFCosDictionaryContainer tmpCosContainer = kid instanceof PDFCosDictionaryContainer
								? (PDFCosDictionaryContainer) kid
								: new PDFCosDictionaryContainer(kid);
						pageList.add(tmpCosContainer);
					}
				}
		}

		node.remove(PDFCustomCosNames.Visited);
		node.setModified(false);
	}

	/**
	 * Walks through the entire page tree and collects the leaf pages. Kids arrays
	 * will be checked and entries that cannot be resolved removed.
	 */
	public void walkPageTree(PDFCosDictionary node) {
		// check for endless loop
		if (node.get(PDFCustomCosNames.Visited) != null)
			return;

		boolean modifiedFlag = false;

		node.put(PDFCustomCosNames.Visited, PDFCosNull.NULL);

		// retrieve next node
		PDFCosArray kids = node.getAsCosArray(PDFCosNames.Kids, null);

		if (kids == null) {
			PDFCosIndirectReference kidsRef = node.getAsCosIndirectReference(PDFCosNames.Kids, null);

			if (kidsRef != null) {
				PDFCosObject kidsObj = getObject(kidsRef, securityHandler, true, "");
				kids = kidsObj instanceof PDFCosArray ? (PDFCosArray) kidsObj : null;
			}
		}

		// resolve parent
		PDFCosIndirectReference parentRef = node.getAsCosIndirectReference(PDFCosNames.Parent, null);

		if (parentRef != null)
			node.put(PDFCosNames.Parent, getObject(parentRef, securityHandler, true, ""));

		if (kids != null) {
			for (int i = 0; i < kids.length(); i++) {
				PDFCosDictionary kid = kids.getAsCosDictionary(i, null);

				if (kid == null) {
					PDFCosIndirectReference kidRef = kids.getAsCosIndirectReference(i, null);

					if (kidRef != null) {
						PDFCosObject kidObj = getObject(kidRef, securityHandler, true, "");
						kid = kidObj instanceof PDFCosDictionary ? (PDFCosDictionary) kidObj : null;
					}
				}

				if (kid != null) {
					kids.set(i, kid);
					walkPageTree(kid);
				} else {
					// clean up null reference entry
					kids.removeAt(i);
					i--;

					// correct the count variable
					PDFCosDictionary parent = node;

					while (parent != null) {
						int parentCount = (int) parent.getAsNumber(PDFCosNames.Count, 0);
						if (parentCount != 0) {
							parentCount--;
							parent.put(PDFCosNames.Count, new PDFCosNumber(parentCount));
						}

						PDFCosDictionary grandParent = parent.getAsCosDictionary(PDFCosNames.Parent, null);

						if (grandParent == null) {
							PDFCosIndirectReference parentRef2 = parent.getAsCosIndirectReference(PDFCosNames.Parent,
									null);

							if (parentRef2 != null) {
								PDFCosObject parentObj = getObject(parentRef2, securityHandler, true, "");
								grandParent = parentObj instanceof PDFCosDictionary ? (PDFCosDictionary) parentObj : null;
							}
						}

						parent = grandParent;
					}
				}
			}
			kids.setModified(false);
		} else {
			PDFCosDictionaryContainer monitoredDict = null;

			if (node instanceof PDFCosDictionaryContainer) {
				monitoredDict = (PDFCosDictionaryContainer) node;
			} else {
				// we convert the page to keep track of the original ObjectNumber
				monitoredDict = new PDFCosDictionaryContainer(node);

				{
					PDFCosDictionaryContainer parent = monitoredDict.getAsCosContainer(PDFCosNames.Parent, null);

					if (parent != null) {
						PDFCosArray parentKids = parent.getAsCosArray(PDFCosNames.Kids, null);

						if (parentKids != null) {
							int idx = parentKids.indexOf((PDFCosObject) node);

							if (idx != -1) {
								parentKids.set(idx, monitoredDict);
								monitoredDict.remove(PDFCustomCosNames.Visited);
								modifiedFlag = true;
							}
						}
					}
				}
			}

			pageList.add(monitoredDict);
			pageObjectNumbers.add((int) monitoredDict.getOriginalObjectNumber());
		}

		node.remove(PDFCustomCosNames.Visited);
		node.setModified(modifiedFlag);
	}

	/**
	 * Walks the page tree and collects original object numbers of all pages.
	 */
	public void collectPageObjectNumbers() {
		PDFCosDictionary node = catalog.getAsCosDictionary(PDFCosNames.Pages, null);

		collectPageObjectNumbersFrom(node);
	}

	private void collectPageObjectNumbersFrom(PDFCosDictionary node) {
		// check for endless loop
		if (node.get(PDFCustomCosNames.Visited) != null)
			return;
		node.put(PDFCustomCosNames.Visited, PDFCosNull.NULL);

		// retrieve next node
		PDFCosArray kids = node.getAsCosArray(PDFCosNames.Kids, null);

		if (kids == null) {
			PDFCosIndirectReference kidsRef = node.getAsCosIndirectReference(PDFCosNames.Kids, null);

			if (kidsRef != null) {
				PDFCosObject kidsObj = getObject(kidsRef, securityHandler, true, "");
				kids = kidsObj instanceof PDFCosArray ? (PDFCosArray) kidsObj : null;
			}
		}

		if (kids != null) {
			for (int i = 0; i < kids.length(); i++) {
				PDFCosDictionary kid = kids.getAsCosDictionary(i, null);
				if (kid == null) {
					PDFCosIndirectReference kidRef = kids.getAsCosIndirectReference(i, null);
					if (kidRef != null) {
						PDFCosObject obj = getObject(kidRef, securityHandler, true, "");
						kid = obj instanceof PDFCosDictionary ? (PDFCosDictionary) obj : null;
					}
				}

				if (kid != null) {
					kids.set(i, kid);
					walkPageTree(kid);
				}
			}
			kids.setModified(false);
		} else
			pageObjectNumbers.add((int) ((PDFCosDictionaryContainer) node).getOriginalObjectNumber());
		node.remove(PDFCustomCosNames.Visited);
		node.setModified(false);
	}

	/**
	 * Resolves all objects in the internal xref that have not been created yet.
	 */
	public void resolveLazyObjects() {
		PDFCosStream dict;

		// resolve all lazy objects
		for (int i = 0; i < xrefEntries.length; i++)
			if (xrefEntries[i] != null && xrefEntries[i].getObject() == null) {
				switch (xrefEntries[i].getEntryType()) {
				case 'f':
					xrefEntries[i].setObject(PDFCosNull.NULL);
					break;

				case 'n':
					input.seek(xrefEntries[i].getOffset(), SeekOrigin.BEGIN);
					xrefEntries[i].setObject(parser.readObject(buffer, true, ""));

					dict = xrefEntries[i].getObject() instanceof PDFCosStream ? (PDFCosStream) xrefEntries[i].getObject() : null;
					if (dict != null && dict.getStreamSourceOffset() > 0 && dict.getInternalStream() == null) {
						PDFCosIndirectReference ln = dict.getAsCosIndirectReference(PDFCosNames.Length, null);

						if (ln != null) {
							PDFCosNumber len = (getNumber(ln, securityHandler, true, ""));

							if (len == null) {
								int width = (int) dict.getAsNumber(PDFCosNames.Width, 0);
								int height = (int) dict.getAsNumber(PDFCosNames.Height, 0);
								len = new PDFCosNumber(width * height * 3);
							}
							if (len != null) {
								input.seek(dict.getStreamSourceOffset(), SeekOrigin.BEGIN);
								dict.setInternalStream(
										parser.readStreamData((int) len.getValue(), (int) dict.getSourceObjectNumber(),
												(int) dict.getSequenceNumber(), handlerFor(dict), buffer));
							}
						}
					}
					break;
				case 'o':
					PDFCosStream stm = getStream(new PDFCosIndirectReference((int) xrefEntries[i].getOffset(), 0), securityHandler,
							true, "");
					if (stm != null)
						loadObjectStream(stm, i);
					break;
				default:
					break;
				}
			}
	}

	/** Forces the early loading of all objects */
	public void resolveAllEntries() {
		PDFCosIndirectReference ln = null;
		HashMap<Integer, PDFCosStream> partlyRead = new HashMap<Integer, PDFCosStream>();
		PDFCosStream stream = null;

		// resolve all lazy objects
		for (int i = 0; i < xrefEntries.length; i++) {
			if (xrefEntries[i] == null) {
				continue;
			}

			if (xrefEntries[i].getObject() == null) {
				switch (xrefEntries[i].getEntryType()) {
				case 'f':
					xrefEntries[i].setObject(PDFCosNull.NULL);
					break;

				case 'n':
					input.seek(xrefEntries[i].getOffset(), SeekOrigin.BEGIN);

					PDFCosObject objC = parser.readObject(buffer, true, "");
					xrefEntries[i].setObject(objC);

					stream = objC instanceof PDFCosStream ? (PDFCosStream) objC : null;
					if (stream != null && stream.getStreamSourceOffset() > 0
							&& (stream.getInternalStream() == null || stream.getInternalStream().getLength() == 0)) {
						partlyRead.put(i, stream);
					}

					break;

				case 'o':
					PDFCosObject objO = getObject(new PDFCosIndirectReference((int) xrefEntries[i].getOffset(), 0), securityHandler,
							true, "");
					stream = objO instanceof PDFCosStream ? (PDFCosStream) objO : null;

					if (stream != null) {
						if (stream.getInternalStream() == null) {
							ln = stream.getAsCosIndirectReference(PDFCosNames.Length, null);

							if (ln != null) {
								PDFCosNumber lenObj = getNumber(ln, securityHandler, true, "");

								if (lenObj != null) {
									input.seek(stream.getStreamSourceOffset(), SeekOrigin.BEGIN);

									stream.setInternalStream(
											parser.readStreamData((int) lenObj.getValue(), (int) stream.getSourceObjectNumber(),
													(int) stream.getSequenceNumber(), handlerFor(stream), buffer));

									partlyRead.remove((int) stream.getOriginalObjectNumber());
								}
							}
						}

						if (stream.getInternalStream() != null)
							loadObjectStream(stream, i);
					}
					break;
				default:
					break;
				}
			}
		}

		if (!partlyRead.isEmpty()) {
			loadStreams(partlyRead);
		}
	}

	/**
	 * Loads data from streams identified by their file offsets in the xref
	 * entry.
	 *
	 * @param streams
	 *            streams to resolve
	 */
	private void loadStreams(HashMap<Integer, PDFCosStream> streams) {
		boolean isImage;
		boolean calcLength;
		PDFStream stmGen = null;

		long[] offsets = getSortedOffsets();

		for (Map.Entry<Integer, PDFCosStream> entry : streams.entrySet()) {
			PDFCosStream stream = entry.getValue();

			String type = stream.getAsString(PDFCosNames.Subtype, "");
			PDFCosIndirectReference ln = stream.getAsCosIndirectReference(PDFCosNames.Length, null);

			PDFCosNumber len = null;

			if (ln != null) {
				len = (getNumber(ln, securityHandler, true, ""));
			} else {
				len = stream.getAsCosNumber(PDFCosNames.Length, null);
			}

			if (len == null) {
				len = new PDFCosNumber(0);
			}

			calcLength = false;

			input.seek(stream.getStreamSourceOffset(), SeekOrigin.BEGIN);

			int length = (int) len.getValue();
			int calcLen = 0;

			long idx = xrefEntries[entry.getKey()].getOffset();

			int pos = Utils.arrayIndexOf(offsets, idx);
			if (pos != -1) {
				// get next higher offset
				while (pos < offsets.length && offsets[pos] == idx)
					pos++;

				if (pos == offsets.length)
					calcLen = (int) (parser.getInput().getLength() - stream.getStreamSourceOffset());
				else
					calcLen = (int) (offsets[pos] - stream.getStreamSourceOffset());

				if (length == 0) {
					length = calcLen;
					calcLength = true;
				}
			}

			isImage = type.equals("/Image") == false && calcLength;

			if (length > 0) {
				int zw = calcLen - "\nendobj\nendstream\n".length();

				if (zw > length + 8) { // the Length entry of the stream is too small
					isImage = true;
					length = zw;
				}

				if (zw != 0) { // empty streams are allowed
					if (isImage) {
						stream.setInternalStream(parser.readStreamData(length, (int) stream.getSourceObjectNumber(),
								(int) stream.getSequenceNumber(), new PDFNoCryptSecurityHandler(), buffer));

						// the stream data may run past its end, so cut it at the last endstream keyword
						byte[] endstream = { 'e', 'n', 'd', 's', 't', 'r', 'e', 'a', 'm' };
						byte[] buffer = new byte[endstream.length];
						long count = stream.getInternalStream().getLength(); // Buffer size
						long count2; // Buffer size
						boolean endstreamFound = false;

						// begin search for endstream from end as endstream may occur earlier than calculated length
						if (count > endstream.length) {
							for (count2 = count - endstream.length; count2 > 0; count2--) {
								stream.getInternalStream().setPosition(count2);
								stream.getInternalStream().read(buffer, 0, buffer.length);

								if (Utils.arrayCompare(endstream, 0, buffer, 0, endstream.length)) {
									// endstream found
									endstreamFound = true;
									break;
								}
							}

							if (endstreamFound) {
								stream.getInternalStream().setLength(count2);
							} else if (stream.getInternalStream().getLength() <= 21) {
								// endstream not found in a short stream
								stream.getInternalStream().setLength(0);
							}
						} else
							stream.getInternalStream().setLength(0);

						if (stream.getInternalStream().getLength() > 0
								&& (securityHandler instanceof PDFNoCryptSecurityHandler) == false && handlerFor(stream) != null) {
							stmGen = (PDFStream) securityHandler.wrapDecryptStream(stream.getInternalStream(),
									(int) stream.getSourceObjectNumber(), (int) stream.getSequenceNumber());
							stream.setInternalStream(stmGen);
						}
					} else {
						stream.setInternalStream(parser.readStreamData(length, (int) stream.getSourceObjectNumber(),
								(int) stream.getSequenceNumber(), handlerFor(stream), buffer));
					}
				} else {
					stream.setInternalStream(new PDFBlockStream());
				}
			} else {
				stream.setInternalStream(new PDFBlockStream());
			}
		}
	}

	/** The handler that decrypts the data of stream: none for streams left in clear. */
	private PDFSecurityHandler handlerFor(PDFCosStream stream) {
		return stream.isLeftInClear(securityHandler) ? null : securityHandler;
	}

	private long[] getSortedOffsets() {
		long[] offsets = new long[xrefEntries.length];

		for (int i = 0; i < xrefEntries.length; i++)
			if (xrefEntries[i] != null)
				offsets[i] = xrefEntries[i].getOffset();

		Arrays.sort(offsets);
		return offsets;
	}

	/**
	 * Resolves a value of a specific entry first in document catalog then in
	 * Names dictionary of the catalog.
	 */
	public void resolveNamedEntry(PDFCosName key) {
		PDFCosDictionary node = catalog;

		PDFCosObject result = node.get(key);

		if (result == null) {
			PDFCosDictionary namesDict = node.getAsCosDictionary(PDFCosNames.Names, null);

			if (namesDict == null) {
				PDFCosIndirectReference namesDictRef = catalog.getAsCosIndirectReference(PDFCosNames.Names, null);
				if (namesDictRef != null) {
					namesDict = getDictionary(namesDictRef, securityHandler, true, "");
					if (namesDict != null)
						catalog.put(PDFCosNames.Names, namesDict);
				}
			}

			if (namesDict != null) {
				node = namesDict;
				result = node.get(key);
			}
		}

		if (result != null && result.getType() == PDFCosObjectType.INDIRECTREFERENCE)
			result = getObject((PDFCosIndirectReference) result, securityHandler, true, "");

		if (result != null) {
			node.put(key, result);

			if (result.getType() == PDFCosObjectType.COS || result.getType() == PDFCosObjectType.DICTIONARY || result.getType() == PDFCosObjectType.ARRAY)
				resolveReferencesDeep(result, false, true);
		}
	}

	/** Gets the outline dictionary of this document. */
	public PDFCosDictionary getOutlines() {
		collectPages(catalog.getAsCosDictionary(PDFCosNames.Pages, null));

		PDFCosDictionary node = catalog.getAsCosDictionary(PDFCosNames.Outlines, null);

		if (node == null) {
			PDFCosIndirectReference nodeRef = catalog.getAsCosIndirectReference(PDFCosNames.Outlines, null);

			if (nodeRef != null)
				node = getDictionary(nodeRef, securityHandler, true, "");
		}

		// load child nodes
		if (node != null)
			resolveReferencesDeep(node, true, true);

		return node;
	}

	/**
	 * Loads javascript codes that are defined in the name tree of this document.
	 */
	public void loadJavaScript() {
		PDFCosDictionary js = null;
		PDFCosIndirectReference jsRef = null;

		PDFCosDictionary namesDict = catalog.getAsCosDictionary(PDFCosNames.Names, null);

		if (namesDict == null) {
			PDFCosIndirectReference namesDictRef = catalog.getAsCosIndirectReference(PDFCosNames.Names, null);
			if (namesDictRef != null) {
				namesDict = getDictionary(namesDictRef, securityHandler, true, "");
				if (namesDict != null)
					catalog.put(PDFCosNames.Names, namesDict);
			}
		}

		if (namesDict != null) {
			js = namesDict.getAsCosDictionary(PDFCosNames.JavaScript, null);

			if (js == null) {
				jsRef = namesDict.getAsCosIndirectReference(PDFCosNames.JavaScript, null);

				if (jsRef != null)
					js = getDictionary(jsRef, securityHandler, true, "");
			}

			if (js != null) {
				namesDict.put(PDFCosNames.JavaScript, js);

				// load children and resolve names as well
				resolveReferencesDeep(js, true, true);
			}
		}
	}

	/**
	 * Loads embedded files that are defined in the name tree of this document.
	 */
	public void loadEmbeddedFiles(boolean loadPartially) {
		PDFCosDictionary ef = null;
		PDFCosIndirectReference efRef = null;

		PDFCosDictionary namesDict = catalog.getAsCosDictionary(PDFCosNames.Names, null);

		if (namesDict == null) {
			PDFCosIndirectReference namesDictRef = catalog.getAsCosIndirectReference(PDFCosNames.Names, null);
			if (namesDictRef != null) {
				namesDict = getDictionary(namesDictRef, securityHandler, true, "");
				if (namesDict != null)
					catalog.put(PDFCosNames.Names, namesDict);
			}
		}

		if (namesDict != null) {
			ef = namesDict.getAsCosDictionary(PDFCosNames.EmbeddedFiles, null);

			if (ef == null) {
				efRef = namesDict.getAsCosIndirectReference(PDFCosNames.EmbeddedFiles, null);

				if (efRef != null)
					ef = getDictionary(efRef, securityHandler, true, "");
			}

			if (ef != null) {
				namesDict.put(PDFCosNames.EmbeddedFiles, ef);

				// load children and resolve names as well
				resolveReferencesDeep(ef, true, loadPartially);
			}
		}
	}

	/**
	 * Loads destination definitions that are defined in the name tree of this document.
	 */
	public void loadDests() {
		PDFCosDictionary destsDict = null;
		PDFCosIndirectReference destsDictRef = null;

		PDFCosDictionary namesDict = catalog.getAsCosDictionary(PDFCosNames.Names, null);

		if (namesDict == null) {
			PDFCosIndirectReference namesDictRef = catalog.getAsCosIndirectReference(PDFCosNames.Names, null);
			if (namesDictRef != null) {
				namesDict = getDictionary(namesDictRef, securityHandler, true, "");
				if (namesDict != null)
					catalog.put(PDFCosNames.Names, namesDict);
			}
		}

		if (namesDict != null) {
			destsDict = namesDict.getAsCosDictionary(PDFCosNames.Dests, null);
			if (destsDict == null) {
				destsDictRef = namesDict.getAsCosIndirectReference(PDFCosNames.Dests, null);
				if (destsDictRef != null)
					destsDict = getDictionary(destsDictRef, securityHandler, true, "");
			}

			if (destsDict != null) {
				// put resolved dictionary object into right position in catalog structure
				namesDict.put(PDFCosNames.Dests, destsDict);

				// load children and resolve names as well
				resolveReferencesDeep(destsDict, true, true);
			}
		}
	}

	/**
	 * Returns a page with the specified page number according to the kid
	 * structure of page tree. The requested page is returned resolved, so that
	 * the indirect references that are neccessary to render the page are
	 * resolved too.
	 */
	public PDFCosDictionary getResolvedPage(int pageNumber, boolean resolveAnnots, boolean resolveContent)
			throws IllegalArgumentException {
		if (pageNumber < 0 || pageNumber >= pageCount)
			throw new IllegalArgumentException("pageNumber");

		PDFCosDictionary pageObject = getPage(pageNumber);

		for (PDFCosName key : pageObject.getItems().keySet()) {
			PDFCosObject result = null;
			PDFCosIndirectReference reference = null;
			String keyValue = key.getValue();

			if (keyValue.equals("/Annots")) {
				if (resolveAnnots)
					resolveReferencesDeep(pageObject.get(PDFCosNames.Annots), false, true);
			}
			else if (keyValue.equals("/Contents")) {
				if (resolveContent) {
					result = pageObject.get(PDFCosNames.Contents);
					if (result.getType() == PDFCosObjectType.INDIRECTREFERENCE) {
						reference = (PDFCosIndirectReference)result;
						long num = reference.getObjectNumber();

						result = getObject(reference, securityHandler, true, "");
						if (result.getType() == PDFCosObjectType.COS) {
							xrefEntries[(int)num].setObject(null);
							PDFCosArray array = new PDFCosArray();
							array.add(reference);
							pageObject.put(PDFCosNames.Contents, array);
						}
						else if (result.getType() == PDFCosObjectType.ARRAY) {
							xrefEntries[(int)num].setObject(null);
							pageObject.put(PDFCosNames.Contents, result);
						}
					}
				}
			}
			else if (keyValue.equals("/Resources")) {
				result = pageObject.get(PDFCosNames.Resources);
				if (result.getType() == PDFCosObjectType.INDIRECTREFERENCE)
					result = getObject((PDFCosIndirectReference)result, securityHandler, true, "");
				if (result != null) {
					pageObject.put(PDFCosNames.Resources, result);
					PDFCosDictionary d = (PDFCosDictionary)result;

					// resolve all descendent high-level references of resources
					reference = d.getAsCosIndirectReference(PDFCosNames.Font, null);
					if (reference != null)
						d.put(PDFCosNames.Font, getObject(reference, securityHandler, true, ""));

					reference = d.getAsCosIndirectReference(PDFCosNames.XObject, null);
					if (reference != null)
						d.put(PDFCosNames.XObject, getObject(reference, securityHandler, true, ""));

					reference = d.getAsCosIndirectReference(PDFCosNames.ColorSpace, null);
					if (reference != null)
						d.put(PDFCosNames.ColorSpace, getObject(reference, securityHandler, true, ""));

					reference = d.getAsCosIndirectReference(PDFCosNames.Pattern, null);
					if (reference != null)
						d.put(PDFCosNames.Pattern, getObject(reference, securityHandler, true, ""));

					reference = d.getAsCosIndirectReference(PDFCosNames.Shading, null);
					if (reference != null)
						d.put(PDFCosNames.Shading, getObject(reference, securityHandler, true, ""));

					reference = d.getAsCosIndirectReference(PDFCosNames.Properties, null);
					if (reference != null)
						d.put(PDFCosNames.Properties, getObject(reference, securityHandler, true, ""));

					d.setModified(false);
				}
			}
			else if (keyValue.equals("/Group")) {
				resolveReferencesDeep(pageObject.get(PDFCosNames.Group), false, true);
			}
			else {
				result = pageObject.get(key);
				if (result.getType() == PDFCosObjectType.INDIRECTREFERENCE)
					pageObject.put(key, getObject((PDFCosIndirectReference)result, securityHandler, true, ""));
			}
		}

		pageObject.setModified(false);
		return pageObject;
	}

	/**
	 * Gets the requested pages with merged resources and the inherited
	 * attributes of the page tree nodes.
	 */
	public PDFCosDictionary[] getPages(int[] pages, boolean inheritAttr, boolean force) {
		CosObjectSlot[] oldRefs = xrefEntries;

		if (inheritAttr && force == false) {
			// work on a copy of the xref table
			CosObjectSlot[] refCopy = new CosObjectSlot[xrefEntries.length];

			for (int i = 0; i < refCopy.length; i++)
				if (xrefEntries[i] != null)
					refCopy[i] = new CosObjectSlot(xrefEntries[i]);

			xrefEntries = refCopy;
		}

		// fill array of requested pages
		PDFCosDictionary[] result = new PDFCosDictionary[pages.length];

		for (int i = 0; i < pages.length; i++) {
			PDFCosDictionary tmp = null;

			if (pages[i] < pageList.size())
				tmp = pageList.get(pages[i]);

			if (tmp == null)
				tmp = getPage(pages[i]);

			mergeParentResources(tmp);

			if (inheritAttr) {
				long origObjectNumber = ((PDFCosDictionaryContainer) tmp).getOriginalObjectNumber();
				tmp = CosObjectCopier.deepCopy(tmp);
				// the copy does not keep the original object number, so restore it
				((PDFCosDictionaryContainer) tmp).setOriginalObjectNumber(origObjectNumber);

				resolveReferencesDeep(tmp, true, true);

				PDFCosArray annots = tmp.getAsCosArray(PDFCosNames.Annots, null);
				if (annots != null) {
					// replace the annotation array by a new one with the same entries
					PDFCosArray newAnnots = new PDFCosArray();

					for (int j = 0; j < annots.length(); j++) {
						newAnnots.add(annots.get(j));
					}

					tmp.put(PDFCosNames.Annots, newAnnots);
				}
			}

			inheritAttribute(tmp, PDFCosNames.MediaBox);
			inheritAttribute(tmp, PDFCosNames.CropBox);
			inheritAttribute(tmp, PDFCosNames.TrimBox);
			inheritAttribute(tmp, PDFCosNames.BleedBox);
			inheritAttribute(tmp, PDFCosNames.ArtBox);
			inheritRotate(tmp);

			result[i] = tmp;
		}

		// restore original references
		xrefEntries = oldRefs;

		return result;
	}

	/** Creates an inherited entry in the specified dictionary object. */
	private void inheritAttribute(PDFCosDictionary dict, PDFCosName key) {
		CosObjectSlot elem = null;

		if (dict.get(key) == null) {
			PDFCosArray inherit = null;

			// check if page contains a reference to that elem
			if (dict.get(PDFCosNames.Parent) != null) {
				// go up the tree to look for that element
				PDFCosIndirectReference up = dict.getAsCosIndirectReference(PDFCosNames.Parent, null);

				while (up != null) {
					CosObjectSlot upObj = xrefEntries[(int) up.getObjectNumber()];
					if (upObj == null)
						break;

					PDFCosDictionary upDict = upObj.getObject() instanceof PDFCosDictionary ? (PDFCosDictionary) upObj
							.getObject() : null;
					if (upDict == null)
						break;

					inherit = upDict.getAsCosArray(key, null);
					if (inherit != null)
						break;

					up = upDict.getAsCosIndirectReference(PDFCosNames.Parent, null);
				}

				// search the parents that are already resolved
				HashSet<PDFCosDictionary> visited = new HashSet<PDFCosDictionary>();
				PDFCosDictionary search = dict.getAsCosDictionary(PDFCosNames.Parent, null);
				while (search != null) {
					if (visited.contains(search) == true)
						break;

					visited.add(search);
					inherit = search.getAsCosArray(key, null);

					if (inherit == null) {
						PDFCosIndirectReference searchRef = search.getAsCosIndirectReference(key, null);

						if (searchRef != null) // the entry has not been resolved yet
						{
							elem = xrefEntries[(int) searchRef.getObjectNumber()];

							if (elem == null)
								break;

							if (elem.getObject() == null)
								elem.setObject(getArray(searchRef, securityHandler, true, ""));

							inherit = elem.getObject() instanceof PDFCosArray ? (PDFCosArray) elem.getObject() : null;
						}
					}
					if (inherit != null)
						break;

					search = search.getAsCosDictionary(PDFCosNames.Parent, null);
				}
			}

			if (inherit != null)
				dict.put(key, inherit);
		}
	}

	/**
	 * Creates an inherited Rotate entry in the specified dictionary object.
	 */
	private void inheritRotate(PDFCosDictionary dict) {
		CosObjectSlot elem = null;

		if (dict.get(PDFCosNames.Rotate) == null) {
			PDFCosNumber inherit = null;

			// check if page contains a reference to that elem
			if (dict.get(PDFCosNames.Parent) != null) {
				// go up the tree to look for that element
				PDFCosIndirectReference up = dict.getAsCosIndirectReference(PDFCosNames.Parent, null);

				while (up != null) {
					CosObjectSlot upObj = xrefEntries[(int) up.getObjectNumber()];
					if (upObj == null)
						break;

					PDFCosDictionary upDict = upObj.getObject() instanceof PDFCosDictionary ? (PDFCosDictionary) upObj
							.getObject() : null;
					if (upDict == null)
						break;

					inherit = upDict.getAsCosNumber(PDFCosNames.Rotate, null);
					if (inherit != null)
						break;

					up = upDict.getAsCosIndirectReference(PDFCosNames.Parent, null);
				}

				// search the parents that are already resolved
				HashSet<PDFCosDictionary> visited = new HashSet<PDFCosDictionary>();
				PDFCosDictionary search = dict.getAsCosDictionary(PDFCosNames.Parent, null);
				while (search != null) {
					if (visited.contains(search) == true)
						break;

					visited.add(search);
					inherit = search.getAsCosNumber(PDFCosNames.Rotate, null);

					if (inherit == null) {
						PDFCosIndirectReference searchRef = search.getAsCosIndirectReference(PDFCosNames.Rotate, null);

						if (searchRef != null) // the entry has not been resolved yet
						{
							elem = xrefEntries[(int) searchRef.getObjectNumber()];

							if (elem == null)
								break;

							if (elem.getObject() == null)
								elem.setObject(getObject(searchRef, securityHandler, true, ""));

							inherit = elem.getObject() instanceof PDFCosNumber ? (PDFCosNumber) elem.getObject() : null;
						}
					}
					if (inherit != null)
						break;

					search = search.getAsCosDictionary(PDFCosNames.Parent, null);
				}
			}

			if (inherit != null)
				dict.put(PDFCosNames.Rotate, inherit);
		}
	}

	/**
	 * Merges resources dictionary of the page with its parent resources
	 * dictionary. Any loaded inherited resources in the dictionary are marked
	 * as required.
	 */
	private void mergeParentResources(PDFCosDictionary page) {
		PDFCosDictionary parentResources = null;
		PDFCosIndirectReference up;

		// get parent resources
		if (page.get(PDFCosNames.Parent) != null) {
			// go up the tree to look for that element
			up = page.getAsCosIndirectReference(PDFCosNames.Parent, null);

			while (up != null) {
				CosObjectSlot upObj = xrefEntries[(int) up.getObjectNumber()];
				if (upObj == null)
					break;

				PDFCosDictionary upDict = upObj.getObject() instanceof PDFCosDictionary ? (PDFCosDictionary) upObj
						.getObject() : null;
				if (upDict == null)
					break;

				parentResources = upDict.getAsCosDictionary(PDFCosNames.Resources, null);
				if (parentResources != null)
					break;

				up = upDict.getAsCosIndirectReference(PDFCosNames.Parent, null);
			}

			// search the parents that are already resolved
			HashSet<PDFCosDictionary> visited = new HashSet<PDFCosDictionary>();
			PDFCosDictionary search = page.getAsCosDictionary(PDFCosNames.Parent, null);
			while (search != null) {
				if (visited.contains(search) == true)
					break;

				visited.add(search);
				parentResources = search.getAsCosDictionary(PDFCosNames.Resources, null);

				if (parentResources == null) {
					PDFCosIndirectReference searchRef = search.getAsCosIndirectReference(PDFCosNames.Resources,
							null);

					if (searchRef != null) // the entry has not been resolved yet
					{
						CosObjectSlot elem = xrefEntries[(int) searchRef.getObjectNumber()];

						if (elem != null) {
							if (elem.getObject() == null)
								elem.setObject(getObject(searchRef, securityHandler, true, ""));

							parentResources = elem.getObject() instanceof PDFCosDictionary ? (PDFCosDictionary) elem.getObject()
									: null;
						}
					}
				}
				if (parentResources != null)
					break;

				search = search.getAsCosDictionary(PDFCosNames.Parent, null);
			}
		}

		// get local resources
		PDFCosDictionary pageResources = page.getAsCosDictionary(PDFCosNames.Resources, null);

		if (pageResources == null) {
			PDFCosIndirectReference pageResourcesRef = page.getAsCosIndirectReference(PDFCosNames.Resources,
					null);

			if (pageResourcesRef != null) {
				CosObjectSlot elem = xrefEntries[(int) pageResourcesRef.getObjectNumber()];
				if (elem != null) {
					if (elem.getObject() == null)
						elem.setObject(getObject(pageResourcesRef, securityHandler, true, ""));

					pageResources = elem.getObject() instanceof PDFCosDictionary ? (PDFCosDictionary) elem.getObject()
							: null;
					if (pageResources != null)
						pageResources.put(PDFCosNames.Type, null);
				}
			}
		}

		// copy inherited resource entries
		if (pageResources != null) {
			inheritResourceEntry(PDFCosNames.Font, pageResources);
			inheritResourceEntry(PDFCosNames.XObject, pageResources);
			inheritResourceEntry(PDFCosNames.ExtGState, pageResources);
			inheritResourceEntry(PDFCosNames.Shading, pageResources);
			inheritResourceEntry(PDFCosNames.Pattern, pageResources);
			inheritResourceEntry(PDFCosNames.Properties, pageResources);
			inheritResourceEntry(PDFCosNames.ColorSpace, pageResources);
		}

		if (parentResources != null) {
			inheritResourceEntry(PDFCosNames.Font, parentResources);
			inheritResourceEntry(PDFCosNames.XObject, parentResources);
			inheritResourceEntry(PDFCosNames.ExtGState, parentResources);
			inheritResourceEntry(PDFCosNames.Shading, parentResources);
			inheritResourceEntry(PDFCosNames.Pattern, parentResources);
			inheritResourceEntry(PDFCosNames.Properties, parentResources);
			inheritResourceEntry(PDFCosNames.ColorSpace, parentResources);
		}

		// merge both resource dictionaries
		if (pageResources == null || parentResources == null) {
			pageResources = pageResources != null ? pageResources : parentResources;
		} else if (pageResources != parentResources) {
			pageResources = PageUtils.mergeResources(pageResources, parentResources);
		}

		if (pageResources != null) {
			if (pageResources.getType() == PDFCosObjectType.COS)
				pageResources = new PDFCosDictionary(pageResources.getItems());

			// put merged resources back to the page
			page.put(PDFCosNames.Resources, pageResources);
		}
	}

	/** Resolves a referenced resource entry of the specified dictionary. */
	private void inheritResourceEntry(PDFCosName key, PDFCosDictionary obj) {
		PDFCosIndirectReference resourceRef = obj.getAsCosIndirectReference(key, null);
		if (resourceRef != null) {
			CosObjectSlot elem = xrefEntries[(int) resourceRef.getObjectNumber()];
			if (elem != null) {
				if (elem.getObject() == null)
					elem.setObject(getObject(resourceRef, securityHandler, true, ""));

				// mark referenced object as load required
				PDFCosObject resource = elem.getObject();
				if (resource != null)
					resource.setIsLoadRequired(true);

				obj.put(key, resource);
			}
		}
	}

	/**
	 * Returns a new page dictionary with the entries of the specified page that
	 * are needed to render it.
	 */
	public PDFCosDictionary getSimplePage(int pageNumber) throws IllegalArgumentException {
		if (pageNumber < 0 || pageNumber >= pageCount)
			throw new IllegalArgumentException("pageNumber");

		PDFCosDictionary source = null;
		source = getPage(pageNumber);

		// inherit required attributes
		inheritAttribute(source, PDFCosNames.MediaBox);
		inheritAttribute(source, PDFCosNames.CropBox);

		// copy attributes to minimal page object
		PDFCosDictionary newPage = new PDFCosDictionary();
		newPage.put(PDFCosNames.MediaBox, source.get(PDFCosNames.MediaBox));
		newPage.put(PDFCosNames.CropBox, source.get(PDFCosNames.CropBox));
		newPage.put(PDFCosNames.Rotate, source.get(PDFCosNames.Rotate));
		newPage.put(PDFCosNames.Contents, source.get(PDFCosNames.Contents));
		newPage.put(PDFCosNames.Resources, source.get(PDFCosNames.Resources));
		newPage.put(PDFCosNames.Group, source.get(PDFCosNames.Group));
		newPage.put(PDFCosNames.Annots, source.get(PDFCosNames.Annots));

		// resolve all indirect references if neccessary
		resolveReferencesDeep(newPage, true, true);

		inheritAttribute(newPage, PDFCosNames.MediaBox);
		inheritAttribute(newPage, PDFCosNames.CropBox);

		// replace the annotation array by a new one with the same entries
		PDFCosArray annots = newPage.getAsCosArray(PDFCosNames.Annots, null);
		if (annots != null) {
			PDFCosArray newAnnots = new PDFCosArray();

			for (int j = 0; j < annots.length(); j++) {
				newAnnots.add(annots.get(j));
			}

			newPage.put(PDFCosNames.Annots, newAnnots);
		}

		return newPage;
	}
}
