/*
 * Holds one PDF document as a graph of COS objects rooted at a document catalog, together with its
 * info dictionary and security handler, and reads and writes that graph. A document is either
 * built empty or loaded from a stream through a CosFileReader: open the file, rebuild the
 * cross-reference data if opening fails, initialise security with the password, then load the
 * parts. Saving numbers every object, writes each object while the writer records its offset in an
 * xref array, then writes a classic xref table or an xref stream, the trailer and startxref.
 * previousXrefOffset links loading to incremental saving: its value becomes /Prev, and a negative
 * sign switches the update to an xref stream. The extract and query methods hand the loaded data
 * to PdfDocumentHelper or read cosFile directly, so several of them need an instance loaded from a
 * stream.
 */
package com.evnotor.pdf4java.core;

import com.evnotor.pdf4java.PDFFixedDocumentFeatures;
import com.evnotor.pdf4java.PDFPage;
import com.evnotor.pdf4java.content.optionalcontent.PDFPageOptionalContent;
import com.evnotor.pdf4java.core.cos.IPDFCosObjectContainer;
import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosArrayContainer;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosDictionaryContainer;
import com.evnotor.pdf4java.core.cos.PDFCosDocumentCatalog;
import com.evnotor.pdf4java.core.cos.PDFCosIndirectReference;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;
import com.evnotor.pdf4java.core.cos.PDFCosObject;
import com.evnotor.pdf4java.core.cos.PDFCosRawString;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.core.encodings.internal.PdfDocEncodings;
import com.evnotor.pdf4java.core.exceptions.PDFException;
import com.evnotor.pdf4java.core.exceptions.PDFInvalidDataException;
import com.evnotor.pdf4java.core.exceptions.PDFInvalidPasswordException;
import com.evnotor.pdf4java.core.exceptions.PDFSecurityException;
import com.evnotor.pdf4java.core.filters.PDFFilter;
import com.evnotor.pdf4java.core.internal.CosObjectSlot;
import com.evnotor.pdf4java.core.internal.CosOutputWriter;
import com.evnotor.pdf4java.core.internal.CosFileReader;
import com.evnotor.pdf4java.core.internal.PdfDocumentHelper;
import com.evnotor.pdf4java.core.internal.utility.CodePointUtils;
import com.evnotor.pdf4java.core.internal.utility.PdfStreamWriter;
import com.evnotor.pdf4java.core.internal.utility.Utils;
import com.evnotor.pdf4java.core.io.SeekOrigin;
import com.evnotor.pdf4java.core.io.Stream;
import com.evnotor.pdf4java.core.io.internal.PDFBlockStream;
import com.evnotor.pdf4java.core.security.PDFEncryptionAlgorithm;
import com.evnotor.pdf4java.core.security.PDFFileEncryptionInfo;
import com.evnotor.pdf4java.core.security.PDFNoCryptSecurityHandler;
import com.evnotor.pdf4java.core.security.PDFSecurityHandler;
import com.evnotor.pdf4java.destinations.PDFNamedDestinationCollection;
import com.evnotor.pdf4java.document.PDFDocumentFileAttachmentCollection;
import com.evnotor.pdf4java.document.PDFDocumentInformation;
import com.evnotor.pdf4java.document.PDFJavaScriptBlockCollection;
import com.evnotor.pdf4java.document.PDFOutlineItemCollection;
import com.evnotor.pdf4java.document.PDFSeparationInfo;
import com.evnotor.pdf4java.graphics.PDFDisplayRectangle;
import com.evnotor.pdf4java.graphics.PDFPageContent;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class PDFFile {

	/**
	 * Seeded by initializeRandomGenerator; packObjectStreams draws the first constructor argument
	 * of its in-memory writer from it.
	 */
	private Random random;
	/**
	 * Offset of the xref section found when loading, negated when the file used an xref stream,
	 * and 0 for a document built in memory. Incremental saves write its absolute value as /Prev
	 * and use its sign to choose between an xref table and an xref stream.
	 */
	private long previousXrefOffset;
	/**
	 * Root of the object graph; every save walks the graph from here to find what to number and
	 * write.
	 */
	private PDFCosDocumentCatalog documentCatalog;
	private PDFCosDictionaryContainer cosDocumentInformation;
	/**
	 * The /Encrypt dictionary written by the latest save. createFullWriter and initSave reset it
	 * to null first, so a save without a handler writes no /Encrypt.
	 */
	private PDFCosDictionaryContainer encryptHandler;
	private PDFSecurityHandler securityHandler;
	/**
	 * Raw bytes written right after the %PDF header line; footerBlob is written after the trailer
	 * and before startxref.
	 */
	private byte[] headerBlob;
	private byte[] footerBlob;

	/**
	 * Reader over the source stream. It stays null for a document built with the no-argument
	 * constructor.
	 */
	protected CosFileReader cosFile;

	
	/**
	 * Builds the smallest valid catalog: a /Pages root with no kids and /Count 0, and /Version
	 * stored as a name with its leading slash.
	 */
	public PDFFile() {
		PDFCosDictionaryContainer pagesRoot = new PDFCosDictionaryContainer();
		pagesRoot.put(PDFCosNames.Type, PDFCosNames.Pages);
		pagesRoot.put(PDFCosNames.Count, new PDFCosNumber(0.0d));

		this.documentCatalog = new PDFCosDocumentCatalog();
		this.documentCatalog.put(PDFCosNames.Type, PDFCosNames.Catalog);
		this.documentCatalog.put(PDFCosNames.Version, new PDFCosName("/1.4"));
		this.documentCatalog.put(PDFCosNames.Pages, pagesRoot);

		this.random = initializeRandomGenerator();
	}

	
	/**
	 * Opens with no password and delegates to the two-argument constructor.
	 */
	public PDFFile(Stream source) {
		this(source, null);
	}

	/**
	 * Opens through openFile only, so unlike init's full-load path the page tree is not flattened
	 * and entries and references are not resolved in advance. Exceptions from the reader pass
	 * through unwrapped.
	 */
	public PDFFile(Stream source, String password) {
		this.random = initializeRandomGenerator();

		openFile(source, password);

		this.documentCatalog = cosFile.getCatalog();
		this.cosDocumentInformation = cosFile.getInfo();
		this.securityHandler = cosFile.getSecurityHandler();
	}

	
	/**
	 * Takes the init path, which checks for an empty source and wraps unexpected failures in
	 * PDFException.
	 */
	public PDFFile(Stream source, String password, PDFFixedDocumentFeatures fixedFeatures) {
		init(source, password, fixedFeatures);
	}


	public PDFCosDocumentCatalog getDocumentCatalog() {
		return documentCatalog;
	}


	public PDFCosDictionaryContainer getCosDocumentInformation() {
		return cosDocumentInformation;
	}


	public void setCosDocumentInformation(PDFCosDictionaryContainer cosDocumentInformation) {
		this.cosDocumentInformation = cosDocumentInformation;
	}


	public PDFCosDictionaryContainer getEncryptHandler() {
		return encryptHandler;
	}


	public void setEncryptHandler(PDFCosDictionaryContainer encryptHandler) {
		this.encryptHandler = encryptHandler;
	}


	public PDFSecurityHandler getSecurityHandler() {
		return securityHandler;
	}

	public byte[] getHeaderBlob() {
		return headerBlob;
	}


	public void setHeaderBlob(byte[] headerBlob) {
		this.headerBlob = headerBlob;
	}


	public byte[] getFooterBlob() {
		return footerBlob;
	}


	public void setFooterBlob(byte[] footerBlob) {
		this.footerBlob = footerBlob;
	}


	public CosFileReader getCosFile() {
		return cosFile;
	}


	public void setCosFile(CosFileReader cosFile) {
		this.cosFile = cosFile;
	}


	/**
	 * Reads the count from the reader, so it needs a loaded file.
	 */
	public int getPageCount() {
		return cosFile.getPageCount();
	}

	
	
	/**
	 * Mixes a random UUID and the time into a 32-bit seed. The product starts at the time ticks
	 * and is multiplied by each of the 16 UUID bytes, skipping zero bytes so that one zero does
	 * not reset it; signed bytes can flip the sign, and overflow wraps. The fold then adds the low
	 * and high 32-bit halves: for a product of 0x0000000500000003 the seed is 3 + 5 = 8.
	 */
	public Random initializeRandomGenerator() {
		UUID uuid = UUID.randomUUID();
		ByteBuffer buf = ByteBuffer.wrap(new byte[16]);
		buf.putLong(uuid.getMostSignificantBits());
		buf.putLong(uuid.getLeastSignificantBits());
		byte[] guidBytes = buf.array();

		long result = Utils.getTimeTicks();
		for (int i = 0; i < guidBytes.length; i++) {
			if (guidBytes[i] != 0) {
				result *= guidBytes[i];
			}
		}
		int seed = (int) result + (int) (result >> 32 & 0xFFFFFFFF);

		return new Random(seed);
	}

	

	/**
	 * Rejects a null or zero-length source before any reading. Password, security and invalid-data
	 * exceptions are rethrown unchanged so callers can tell them apart; any other exception
	 * becomes a PDFException that carries it as the cause.
	 */
	public void init(Stream source, String password, PDFFixedDocumentFeatures fixedFeatures) throws PDFException {
		if (source == null || source.getLength() == 0) {
			throw new PDFException("Invalid PDF file, its length is 0 bytes.");
		}

		try {
			if (fixedFeatures != null) {
				// On this path previousXrefOffset comes from openFileWithFeatures; on the other
				// paths openFile sets it.
				previousXrefOffset = openFileWithFeatures(source, password, fixedFeatures);
			} else {
				loadDocument(source, password);
			}
		} 
		catch (PDFInvalidPasswordException invalidPasswordException) {
			throw invalidPasswordException;
		} 
		catch (PDFSecurityException securityException) {
			throw securityException;
		}
		catch (PDFInvalidDataException invalidDataException) {
			throw invalidDataException;
		} 
		catch (Exception ex) {
			throw new PDFException("Cannot load PDF file.", ex);
		}

		// The fields are copied from the reader only after loading succeeds, so a failed load
		// throws before documentCatalog is set.
		this.random = initializeRandomGenerator();

		this.documentCatalog = cosFile.getCatalog();
		this.cosDocumentInformation = cosFile.getInfo();
		this.securityHandler = cosFile.getSecurityHandler();
	}


	/**
	 * Loads the full graph eagerly: after opening, the page tree is flattened and every catalog
	 * entry and every indirect reference is resolved.
	 */
	private void loadDocument(Stream source, String password) {
		openFile(source, password);

		cosFile.flattenPageTree();

		cosFile.resolveAllEntries();

		cosFile.resolveAllReferences();
	}


	/**
	 * Records the start position first, because rebuildXref rescans from the position where the
	 * PDF begins when the normal open fails. If the rebuild also fails, nothing below runs, and
	 * previousXrefOffset keeps its earlier value.
	 */
	private void openFile(Stream source, String password) {
		long position = source.getPosition();

		this.cosFile = new CosFileReader(source);

		boolean success = cosFile.open(password, true);

		if (!success) {
			success = cosFile.rebuildXref(position);
		}

		if (success) {
			// The sign records an xref-stream source, as in openFileWithFeatures.
			previousXrefOffset = cosFile.isXRefStream() ? -cosFile.getXrefOffset() : cosFile.getXrefOffset();

			// Security is initialised with the password before any of the load steps that follow.
			cosFile.initSecurity(password);

			cosFile.loadStreams();

			cosFile.loadInfo();

			cosFile.loadOCProperties();

			cosFile.loadAcroForm();

			cosFile.loadPageTree();

			cosFile.finishLoading();
		}
	}


	/**
	 * Works like openFile but loads only what fixedFeatures enable, and skips the optional-content
	 * and AcroForm load steps. It returns the signed xref offset instead of setting the field:
	 * negative for an xref stream, and 0 when both open and rebuild fail.
	 */
	private long openFileWithFeatures(Stream source, String password, PDFFixedDocumentFeatures fixedFeatures) {

		long position = source.getPosition();

		cosFile = new CosFileReader(source);

		long xrefOffset = 0;
		boolean success = cosFile.open(password, true);

		if (!success) {
			success = cosFile.rebuildXref(position);
		}

		if (success) {
			xrefOffset = cosFile.getXrefOffset();
			if (cosFile.isXRefStream()) {
				xrefOffset = -xrefOffset;
			}
			cosFile.initSecurity(password);
			
			cosFile.loadStreams();

			cosFile.loadInfo();


			// The page tree is loaded and flattened only when pages are enabled; otherwise /Pages
			// is also left unresolved below.
			if (fixedFeatures.getEnablePages()) {
				cosFile.loadPageTree();
				cosFile.flattenPageTree();
			}

			// Resolves each catalog entry unless its feature is turned off. Keys not listed here
			// are always resolved. For /Names the dictionary itself is not resolved by key; only
			// the enabled subtrees are resolved by their own names: JavaScript, EmbeddedFiles,
			// Dests and Threads.
			for (PDFCosName key : cosFile.getCatalog().getItems().keySet()) {
				if (key.equals(PDFCosNames.Pages)) {
					if (fixedFeatures.getEnablePages()) {
						cosFile.resolveNamedEntry(key);
					}
				} else if (key.equals(PDFCosNames.Outlines)) {
					if (fixedFeatures.getEnableDocumentOutline()) {
						cosFile.resolveNamedEntry(key);
					}
				} else if (key.equals(PDFCosNames.AcroForm)) {
					if (fixedFeatures.getEnableDocumentFormFields()) {
						cosFile.resolveNamedEntry(key);
					}
				} else if (key.equals(PDFCosNames.Names)) {
					if (fixedFeatures.getEnableDocumentJavaScriptBlocks()) {
						cosFile.resolveNamedEntry(PDFCosNames.JavaScript);
					}

					if (fixedFeatures.getEnableDocumentFileAttachments()) {
						cosFile.resolveNamedEntry(PDFCosNames.EmbeddedFiles);
					}

					if (fixedFeatures.getEnableDocumentNamedDestinations()) {
						cosFile.resolveNamedEntry(PDFCosNames.Dests);
					}

					if (fixedFeatures.getEnableDocumentThreads()) {
						cosFile.resolveNamedEntry(PDFCosNames.Threads);
					}
				} else if (key.equals(PDFCosNames.StructTreeRoot)) {
					if (fixedFeatures.getEnableDocumentStructureTree()) {
						cosFile.resolveNamedEntry(key);
					}
				} else {
					cosFile.resolveNamedEntry(key);
				}
			}

			// Resolves each page in order, passing whether its annotations and its graphics should
			// be loaded as well.
			if (fixedFeatures.getEnablePages()) {
				for (int i = 0; i < cosFile.getPageCount(); i++) {
					cosFile.getResolvedPage(i, fixedFeatures.getEnablePageAnnotations(),
							fixedFeatures.getEnablePageGraphics());
				}
			}

			// Clears the catalog's modified flag after all the resolving above.
			cosFile.getCatalog().setModified(false);
		}

		return xrefOffset;
	}

	

	/**
	 * Writes a whole new file. Without object streams the xref table follows the objects and its
	 * start becomes startxref. With useICS, xrefOffset stays 0 and writeTrailer takes its
	 * xref-stream branch, which measures the position itself.
	 */
	public void saveFullFile(Stream s, byte[] fileId1, byte[] fileId2, PDFSecurityHandler newSecurityHandler,
			boolean useICS, int compressionLevel) {

		writeHeader(s, useICS);

		CosOutputWriter w = createFullWriter(s, newSecurityHandler, useICS, compressionLevel);

		long xrefOffset = 0;
		if (!useICS) {
			xrefOffset = writeXrefTable(w);
		}

		writeTrailer(w, xrefOffset, 0, fileId1, fileId2, useICS);
	}

	/**
	 * Writes the %PDF header line and then headerBlob, so headerBlob lands between the header and
	 * the first object.
	 */
	private void writeHeader(Stream s, boolean useICS) {

		// Version is stored as a name with a leading slash. substring(1) strips it, so "/1.4"
		// becomes "1.4". Without one, a loaded file keeps its header's version; object streams
		// need at least 1.5.
		String headerString = this.documentCatalog.getAsString(PDFCosNames.Version,
				cosFile != null && cosFile.getPdfVersion() != null ? "/" + cosFile.getPdfVersion() : "/1.4");
		// A plain string comparison: "/1.4" sorts before "/1.5" and is raised to "/1.5", while
		// "/1.6" is kept.
		if (useICS && headerString.compareTo("/1.5") < 0) {
			headerString = "/1.5";
		}

		PdfStreamWriter.writeHeader(s, headerString.substring(1));

		if (this.headerBlob != null) {
			s.write(this.headerBlob, 0, this.headerBlob.length);
		}
	}

	/**
	 * Numbers objects from 1 in a fixed order: the info dictionary, then the /Encrypt dictionary,
	 * then every container reachable from the catalog. The xref array is sized from the final
	 * counter. If the writer's next number is still 1 and counter ends at 10, the array has 10
	 * slots, slot 0 for the free entry and 1 to 9 for objects.
	 */
	private CosOutputWriter createFullWriter(Stream s, PDFSecurityHandler newSecurityHandler, boolean useICS,
			int compressionLevel) {

		PDFSecurityHandler writerSecurityHandler = newSecurityHandler == null ? new PDFNoCryptSecurityHandler()
				: newSecurityHandler;

		CosOutputWriter w = new CosOutputWriter(compressionLevel, s, writerSecurityHandler, false);

		long counter = 1;

		w.setNextObjectNumber(counter);

		if (this.cosDocumentInformation != null) {
			counter = this.cosDocumentInformation.setObjectNumber(w, counter);
		}

		// The handler of an earlier save is not kept: a save without one writes no /Encrypt.
		this.encryptHandler = null;
		if (newSecurityHandler != null) {
			this.encryptHandler = newSecurityHandler.getCosEncryptObject();
			counter = this.encryptHandler.setObjectNumber(w, counter);
		}

		LinkedList<IPDFCosObjectContainer> containers = this.documentCatalog.transformPDFObjectGraphIntoList(w);

		for (IPDFCosObjectContainer cosContainer : containers) {
			counter = cosContainer.assignObjectNumberNoCheck(w, counter);
		}

		w.setXrefOffsets(new long[(int) (counter - w.getNextObjectNumber() + 1)]);

		if (this.cosDocumentInformation != null) {
			this.cosDocumentInformation.save(w, this.cosDocumentInformation.getObjectNumber());
		}

		// The handler is swapped for a no-crypt one only while the /Encrypt dictionary is written,
		// and is then restored for everything that follows.
		if (this.encryptHandler != null) {
			PDFSecurityHandler tempSecHandler = w.getSecurityHandler();

			w.setSecurityHandler(new PDFNoCryptSecurityHandler());

			this.encryptHandler.save(w, this.encryptHandler.getObjectNumber());

			w.setSecurityHandler(tempSecHandler);
		}

		// With object streams, streams and the catalog are written as top-level objects, and every
		// other container is packed into object streams numbered from counter onward. The writer's
		// next and last numbers then move past the last object stream, so the xref stream takes
		// the number after it.
		if (useICS) {
			ArrayList<IPDFCosObjectContainer> w_objects = new ArrayList<>();
			ArrayList<IPDFCosObjectContainer> w_streams = new ArrayList<>();

			for (IPDFCosObjectContainer obj : containers) {

				PDFCosStream stm = obj instanceof PDFCosStream ? (PDFCosStream) obj : null;
				if (stm != null) {
					w_streams.add(stm);
				} else if (obj == this.documentCatalog) {
					w_streams.add(obj);
				} else {
					w_objects.add(obj);
				}
			}

			// A one-element array lets packObjectStreams hand back the advanced counter.
			long[] counterHolder = { counter };
			ArrayList<PDFCosStream> icsStreams = packObjectStreams(w, w_objects, counterHolder);
			long nextObjectNumber = counterHolder[0];

			w.setLastObjectNumber(nextObjectNumber);

			w.setNextObjectNumber(nextObjectNumber);

			for (int i = 0; i < w_streams.size(); i++) {

				w_streams.get(i).writeNoCheck(w, w_streams.get(i).getNumber());
			}

			for (int i = 0; i < icsStreams.size(); i++) {

				icsStreams.get(i).writeNoCheck(w, icsStreams.get(i).getNumber());
			}
		} else {
			for (IPDFCosObjectContainer cosContainer : containers) {

				cosContainer.writeNoCheck(w, cosContainer.getNumber());
			}
		}

		return w;
	}

	/**
	 * Starts a save that endSave finishes. With startWritingAtId 1 it writes the header and makes
	 * a writer that writes every item; any other start makes a writer that writes only modified
	 * items. The page tree nodes are numbered first, from startWritingAtId, and the number after
	 * them becomes the writer's next number.
	 */
	public CosOutputWriter initSave(Stream s, PDFSecurityHandler newSecurityHandler, long startWritingAtId,
			int compressionLevel) {
		boolean onlyModifiedItems = true;
		if (startWritingAtId == 1) {

			writeHeader(s, false);
			onlyModifiedItems = false;
		}
		this.encryptHandler = null;
		if (newSecurityHandler != null) {
			this.encryptHandler = newSecurityHandler.getCosEncryptObject();
		}

		Random rnd = new Random();
		if (newSecurityHandler == null) {
			newSecurityHandler = new PDFNoCryptSecurityHandler();
		}
		CosOutputWriter w = new CosOutputWriter(compressionLevel, s, newSecurityHandler, onlyModifiedItems);

		w.setNextObjectNumber(assignPageObjectNumbers(documentCatalog.getAsCosContainer(PDFCosNames.Pages, null),
				w, startWritingAtId));

		return w;
	}

	/**
	 * Numbers the page tree depth-first, each node before its kids; kids that are not dictionaries
	 * are skipped. If each setObjectNumber call takes one number, a root with two leaf kids
	 * starting at 5 gets 5, the kids get 6 and 7, and 8 is returned.
	 */
	private long assignPageObjectNumbers(PDFCosDictionaryContainer node, CosOutputWriter w, long objectNumber) {
		objectNumber = node.setObjectNumber(w, objectNumber);
		PDFCosArray kids = node.getAsCosArray(PDFCosNames.Kids, null);
		if (kids != null) {
			for (int i = 0; i < kids.length(); i++) {
				PDFCosDictionaryContainer kid = kids.getAsCosContainer(i, null);
				if (kid != null) {
					objectNumber = assignPageObjectNumbers(kid, w, objectNumber);
				}
			}
		}
		return objectNumber;
	}

	/**
	 * Continues numbering after the page tree: the info dictionary, the /Encrypt dictionary, then
	 * the catalog graph. It then writes the objects, the xref section and the trailer, all to the
	 * writer from initSave.
	 */
	public void endSave(CosOutputWriter w, byte[] fileId1, byte[] fileId2) {

		long pos = w.getNextObjectNumber();
		if (cosDocumentInformation != null) {
			pos = cosDocumentInformation.setObjectNumber(w, pos);
		}

		if (encryptHandler != null) {
			pos = encryptHandler.setObjectNumber(w, pos);
		}

		// HashMap iteration order sets the numbers these objects get. The write loop below
		// iterates the same unchanged map, so both loops visit the objects in the same order.
		HashMap<IPDFCosObjectContainer, ?> containers = documentCatalog.transformPDFObjectGraphIntoList();
		for (Map.Entry<IPDFCosObjectContainer, ?> entry : containers.entrySet()) {
			pos = entry.getKey().assignObjectNumber(w, pos);
		}

		// pos is the next free number, so the last one used is pos - 1. An incremental update of
		// an xref-stream source keeps slot pos for the xref stream that writeTrailer adds.
		w.setNextObjectNumber(pos);
		w.setLastObjectNumber(w.isOnlyModifiedItems() && previousXrefOffset < 0 ? pos : pos - 1);

		if (cosDocumentInformation != null) {
			cosDocumentInformation.save(w, cosDocumentInformation.getObjectNumber());
		}

		if (encryptHandler != null) {
			PDFSecurityHandler tempSecHandler = w.getSecurityHandler();
			w.setSecurityHandler(new PDFNoCryptSecurityHandler()); // the encrypt dict
													// shouldn't be
													// encrypted
			encryptHandler.save(w, encryptHandler.getObjectNumber());
			w.setSecurityHandler(tempSecHandler);
		}

		for (Map.Entry<IPDFCosObjectContainer, ?> entry : containers.entrySet()) {
			entry.getKey().write(w, entry.getKey().getNumber());
		}

		// An incremental writer gets a partial xref made of the runs of written objects, or none
		// at all for an xref-stream source; a full writer gets the complete table.
		long xrefOffset = 0;
		if (w.isOnlyModifiedItems()) {
			xrefOffset = writeIncrementalXref(w, previousXrefOffset < 0);
		} else {
			xrefOffset = writeXrefTable(w);
		}
		// A full rewrite has no previous section, even when the document was loaded from a file.
		writeTrailer(w, xrefOffset, w.isOnlyModifiedItems() ? previousXrefOffset : 0, fileId1, fileId2, false);
	}

	/**
	 * Writes one subsection covering every slot from 0. Slot 0 is the free head with generation
	 * 65535, and every other slot is written as in use with generation 0, even when its offset is
	 * 0. Each line is exactly 20 bytes including CRLF, which fixed-width xref readers expect.
	 * Returns the position of the "xref" keyword for startxref.
	 */
	private long writeXrefTable(CosOutputWriter w) {

		long startPos = w.getStream().getPosition();

		String xrefHeader = String.format(Locale.US, "xref\r\n0 %d\r\n", w.getXrefOffsets().length);

		PdfStreamWriter.writeAscii(w.getStream(), xrefHeader);

		PdfStreamWriter.writeAscii(w.getStream(), "0000000000 65535 f\r\n");

		for (int i = 1; i < w.getXrefOffsets().length; i++) {

			String xrefEntry = String.format(Locale.US, "%010d 00000 n\r\n", w.getXrefOffsets()[i]);

			PdfStreamWriter.writeAscii(w.getStream(), xrefEntry);
		}

		return startPos;
	}

	/**
	 * Appends after the existing bytes; the newline keeps the first new object off the line of the
	 * previous %%EOF.
	 */
	public void saveIncrementalFile(Stream s, byte[] fileId1, byte[] fileId2, PDFSecurityHandler newSecurityHandler,
			long startWritingAtId) {

		s.seek(0, SeekOrigin.END);

		s.writeByte((byte) '\n');

		CosOutputWriter w = createIncrementalWriter(s, newSecurityHandler, startWritingAtId);

		writeTrailer(w, writeIncrementalXref(w, previousXrefOffset < 0), previousXrefOffset, fileId1, fileId2, false);
	}

	/**
	 * Numbers and writes only what the writer accepts as modified, starting at startWritingAtId. A
	 * real handler that differs from the loaded one gets a new /Encrypt object with a fresh
	 * number. The loaded handler reuses its source object number and is not written again.
	 */
	private CosOutputWriter createIncrementalWriter(Stream s, PDFSecurityHandler newSecurityHandler,
			long startWritingAtId) {

		Random rnd = new Random();

		if (newSecurityHandler == null) {
			newSecurityHandler = new PDFNoCryptSecurityHandler();
		}

		CosOutputWriter w = new CosOutputWriter(rnd.nextInt(), s, newSecurityHandler, true);

		long counter = startWritingAtId;

		w.setNextObjectNumber(counter);

		if (cosDocumentInformation != null) {
			counter = cosDocumentInformation.setObjectNumber(w, counter);
		}

		if (!(newSecurityHandler instanceof PDFNoCryptSecurityHandler)) {

			if (securityHandler != newSecurityHandler) {
				this.encryptHandler = newSecurityHandler.getCosEncryptObject();
				counter = this.encryptHandler.setObjectNumber(w, counter);
			} else if (securityHandler != null) {
				this.encryptHandler = newSecurityHandler.getCosEncryptObject();
				this.encryptHandler.setObjectNumber(w, newSecurityHandler.getSourceObjectNumber());
			}
		}

		HashMap<IPDFCosObjectContainer, ?> containers = documentCatalog.transformPDFObjectGraphIntoList();
		for (Map.Entry<IPDFCosObjectContainer, ?> entry : containers.entrySet()) {

			counter = entry.getKey().assignObjectNumber(w, counter);
		}

		w.setNextObjectNumber(counter);

		// For an xref-stream source, one extra slot is reserved at index counter.
		// buildFullXrefStream fills it with the xref stream's own offset. If objects 10 to 12 are
		// written, counter is 13 and the array has 14 slots.
		if (this.previousXrefOffset < 0) {
			counter += 1;
		}

		w.setXrefOffsets(new long[(int) counter]);

		if (cosDocumentInformation != null) {
			cosDocumentInformation.save(w, cosDocumentInformation.getObjectNumber());
		}

		if (!(newSecurityHandler instanceof PDFNoCryptSecurityHandler)) {
			if (securityHandler != newSecurityHandler) {
				this.encryptHandler.save(w, this.encryptHandler.getObjectNumber());
			} else if (securityHandler != null) {
			}
		}

		for (Map.Entry<IPDFCosObjectContainer, ?> entry : containers.entrySet()) {
			entry.getKey().write(w, entry.getKey().getNumber());
		}

		return w;
	}

	/**
	 * For a classic source, writes one subsection per run of consecutive nonzero slots, starting
	 * at slot 1. Slots [0,0,0,500,620,0,900] give "3 2" with two entries, then "6 1" with one. For
	 * an xref-stream source it writes nothing and only returns the position, where the xref stream
	 * will start.
	 */
	private long writeIncrementalXref(CosOutputWriter w, boolean xrefAsCosObject) {

		long startPos = w.getStream().getPosition();

		if (!xrefAsCosObject) {

			PdfStreamWriter.writeAscii(w.getStream(), "xref\n");

			for (int i = 1; i < w.getXrefOffsets().length; i++) {
				if (w.getXrefOffsets()[i] != 0) {
					// i = start of section
					int len = 0;
					for (int j = i; j < w.getXrefOffsets().length && w.getXrefOffsets()[j] != 0; j++) {
						len++;
					}

					// write section header
					String xrefHeader = String.format(Locale.US, "%d %d\r\n", i, len);

					PdfStreamWriter.writeAscii(w.getStream(), xrefHeader);

					for (int j = i; j < i + len; j++) {

						String xrefEntry = String.format(Locale.US, "%010d 00000 n\r\n", w.getXrefOffsets()[j]);

						PdfStreamWriter.writeAscii(w.getStream(), xrefEntry);
					}
					// Together with the loop's own increment this jumps past the zero slot that
					// ended the run.
					i += len;
				}
			}

			// if we haven't written anything of interest
			if (w.getStream().getPosition() - startPos <= 5) {
				PdfStreamWriter.writeAscii(w.getStream(), "0 0\n");
			}
		}

		return startPos;
	}

	/**
	 * Chooses between a classic trailer dictionary and an xref stream that carries the trailer
	 * keys. /Prev holds the absolute value because its sign only marks the source's xref format.
	 * For the first 16 bytes of each ID, the file ids should be at least 16 bytes long.
	 */
	private void writeTrailer(CosOutputWriter w, long xrefOffset, long localPreviousOffset, byte[] fileId1,
			byte[] fileId2, boolean xrefAsCosObject) {

		PDFCosArray id = new PDFCosArray();
		id.add(new PDFCosRawString(CodePointUtils.extractRange(fileId1, 0, 16)));
		id.add(new PDFCosRawString(CodePointUtils.extractRange(fileId2, 0, 16)));

		if (localPreviousOffset >= 0 && !xrefAsCosObject) {

			PdfStreamWriter.writeAscii(w.getStream(), "trailer\r\n");

			PDFCosDictionary trailer = new PDFCosDictionary();

			trailer.put(PDFCosNames.Size, new PDFCosNumber(w.getXrefOffsets().length));

			trailer.put(PDFCosNames.Root, this.documentCatalog);
			
			if (this.cosDocumentInformation != null)
				trailer.put(PDFCosNames.Info, this.cosDocumentInformation);

			
			if (this.encryptHandler != null)
				trailer.put(PDFCosNames.Encrypt, this.encryptHandler);

			if (localPreviousOffset != 0)
				trailer.put(PDFCosNames.Prev, new PDFCosNumber(Math.abs(localPreviousOffset)));

			trailer.put(PDFCosNames.ID, id);

			trailer.save(w, 0);
		} else {
			PDFCosStream xrefStream = null;

			// For a full save with object streams the xref stream begins here, so this position
			// replaces xrefOffset and becomes startxref.
			if (xrefAsCosObject) {

				xrefOffset = w.getStream().getPosition();

				xrefStream = buildIncrementalXrefStream(w, xrefOffset);
			} else {
				xrefStream = buildFullXrefStream(w);
			}

			if (this.encryptHandler != null) {
				xrefStream.put(PDFCosNames.Encrypt, this.encryptHandler);
			}

			xrefStream.put(PDFCosNames.Root, this.documentCatalog);

			xrefStream.put(PDFCosNames.Size, new PDFCosNumber(w.getXrefOffsets().length));

			// Previous xref value for incremental update.
			if (localPreviousOffset != 0) {
				xrefStream.put(PDFCosNames.Prev, new PDFCosNumber(Math.abs(localPreviousOffset)));
			}

			xrefStream.put(PDFCosNames.ID, id);

			// No encryption on cross references
			w.setSecurityHandler(new PDFNoCryptSecurityHandler());

			xrefStream.save(w, 0);
		}

		PdfStreamWriter.writeAscii(w.getStream(), "\r\n");

		// footerBlob lands between the trailer and startxref.
		if (this.footerBlob != null) {
			w.getStream().write(this.footerBlob, 0, this.footerBlob.length);
		}

		PdfStreamWriter.writeAscii(w.getStream(), "startxref\r\n");

		PdfStreamWriter.writeLong(w.getStream(), xrefOffset);

		PdfStreamWriter.writeAscii(w.getStream(), "\r\n%%EOF\r\n");
	}

	/**
	 * Writes value big-endian into the whole buffer and drops higher bytes that do not fit: 0x0102
	 * in three bytes gives 00 01 02.
	 */
	private void writeBigEndianBytes(long value, byte[] buf) {
		int i = 0;
		for (i = 0; i < buf.length; i++) {

			buf[buf.length - i - 1] = (byte) (value & 255);
			value >>= 8;
		}
	}

	/**
	 * Builds an xref stream covering every slot from 0, with entries of /W [1 numBytes 1]. The
	 * width comes from the stream's own offset: at 70000 (0x11170) it is 3 bytes. Positive slots
	 * become type 1 with the offset. Negative slots from packObjectStreams become type 2: -3075
	 * decodes to 3075 & 255 = 3 as the index and 3075 >> 8 = 12 as the object stream number.
	 */
	private PDFCosStream buildIncrementalXrefStream(CosOutputWriter w, long startXref) {
		w.getXrefOffsets()[w.getXrefOffsets().length - 1] = startXref; // fill in the startxref
													// for the xrefstream
													// object itself.

		long work = w.getXrefOffsets()[w.getXrefOffsets().length - 1];
		int numBytes = 0;

		while (work > 0) {
			numBytes++;
			work >>= 8;
		}

		byte[] temp = new byte[numBytes];

		PDFBlockStream mem = new PDFBlockStream();

		// write the free entry for object 0 first
		mem.writeByte((byte) 0); // free
		writeBigEndianBytes(65535, temp);
		mem.write(temp, 0, numBytes); // obj...
		mem.writeByte((byte) 0); // gen

		// save the xref
		for (int i = 1; i < w.getXrefOffsets().length; i++) {

			int type = 1; // normal
			byte gen = 0;
			long loc = w.getXrefOffsets()[i];
			if (loc < 0) {
				type = 2; // compressed in ics
				loc = -loc;
				gen = (byte) (loc & 255);
				loc >>= 8;
			}

			mem.writeByte((byte) type);

			writeBigEndianBytes(loc, temp);
			mem.write(temp, 0, numBytes);

			mem.writeByte(gen);
		}

		PDFCosStream xrefStream = new PDFCosStream();

		// The xref stream takes the writer's next free number, and the writer's counter moves past
		// it.
		long tempId = xrefStream.setObjectNumber(w, w.getNextObjectNumber());
		w.setNextObjectNumber(tempId);

		xrefStream.setInternalStream(PDFFilter.flateEncode(mem));

		xrefStream.put(PDFCosNames.Filter, PDFCosNames.FlateDecode);

		xrefStream.put(PDFCosNames.Type, PDFCosNames.XRef);

		xrefStream.put(PDFCosNames.W, new PDFCosArray(new double[] {1, numBytes, 1 }));

		PDFCosArray index = new PDFCosArray();
		index.add(new PDFCosNumber(0.0));
		index.add(new PDFCosNumber(w.getXrefOffsets().length));
		xrefStream.put(PDFCosNames.Index, index);

		if (cosDocumentInformation != null) {
			xrefStream.put(PDFCosNames.Info, cosDocumentInformation);
		}

		return xrefStream;
	}

	/**
	 * Builds an xref stream for an incremental update. Every nonzero slot gets a type 1 entry with
	 * generation 0, and an /Index pair (start, count) for each run. The field width fits the
	 * largest offset, so a run of slots 5 to 7 yields /Index [5 3]. Slot 0 gets no entry.
	 */
	private PDFCosStream buildFullXrefStream(CosOutputWriter w) {
		// The stream's own entry: it takes the next number and is written at the current position.
		w.getXrefOffsets()[(int) w.getNextObjectNumber()] = w.getStream().getPosition();

		long max = w.getXrefOffsets()[0];
		for (int i = 1; i < w.getXrefOffsets().length; i++) {
			if (w.getXrefOffsets()[i] > max) {
				max = w.getXrefOffsets()[i];
			}
		}

		int fieldSize = 0;
		while (max > 0) {
			fieldSize++;
			max >>= 8;
		}
		byte[] arr = new byte[fieldSize];

		PDFCosArray index = new PDFCosArray();
		PDFBlockStream mem = new PDFBlockStream();

		for (int i = 1; i < w.getXrefOffsets().length; i++) {
			if (w.getXrefOffsets()[i] != 0) {

				int len = 0;
				for (int j = i; j < w.getXrefOffsets().length && w.getXrefOffsets()[j] != 0; j++) {
					len++;
				}

				index.add(new PDFCosNumber(i));
				index.add(new PDFCosNumber(len));

				for (int j = i; j < i + len; j++) {

					mem.writeByte((byte) 1);

					writeBigEndianBytes(w.getXrefOffsets()[j], arr);
					mem.write(arr, 0, arr.length);

					mem.writeByte((byte) 0);
				}
				i += len;
			}
		}

		PDFCosStream xrefStream = new PDFCosStream();

		long tempId = xrefStream.setObjectNumber(w, w.getNextObjectNumber());

		w.setNextObjectNumber(tempId);

		xrefStream.setInternalStream(PDFFilter.flateEncode(mem));

		xrefStream.put(PDFCosNames.Filter, PDFCosNames.FlateDecode);

		xrefStream.put(PDFCosNames.Type, PDFCosNames.XRef);

		xrefStream.put(PDFCosNames.W, new PDFCosArray(new double[] {(double) 1, (double) fieldSize, (double) 1}));

		xrefStream.put(PDFCosNames.Index, index);

		if (cosDocumentInformation != null) {
			xrefStream.put(PDFCosNames.Info, cosDocumentInformation);
		}

		return xrefStream;
	}

	
	/**
	 * Serialises objects into object streams holding up to 256 each: numIDs reaches 256 and
	 * exceeds maxPack, or the last object arrives, and the stream is flushed. The header lists
	 * "number offset" pairs, with offsets measured from the start of the serialised data; /First
	 * is the header length, which is made only of digits and spaces. An empty list returns no
	 * streams.
	 */
	private ArrayList<PDFCosStream> packObjectStreams(CosOutputWriter w, ArrayList<IPDFCosObjectContainer> objs,
			long[] counter) {

		ArrayList<PDFCosStream> result = new ArrayList<>();

		int maxPack = 255;
		int numIDs = 0;

		PDFBlockStream mem = new PDFBlockStream();
		CosOutputWriter memWriter = new CosOutputWriter(random.nextInt(), mem, new PDFNoCryptSecurityHandler(), false);

		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < objs.size(); i++) {

			sb.append(String.format(Locale.US, "%d %d ", objs.get(i).getNumber(), mem.getPosition()));

			PDFCosDictionaryContainer dic = objs.get(i) instanceof PDFCosDictionaryContainer
					? (PDFCosDictionaryContainer) objs.get(i) : null;
			if (dic != null) {
				dic.saveDictionary(memWriter, 0);
			} else {
				PDFCosArrayContainer ar = objs.get(i) instanceof PDFCosArrayContainer
						? (PDFCosArrayContainer) objs.get(i) : null;
				if (ar != null) {
					ar.saveArray(memWriter, 0);
				}
			}

			// Marks the slot as compressed: -((stream number << 8) + index). Stream 12 and index 3
			// give -3075. The index stays within one byte because a stream holds at most 256
			// objects.
			w.getXrefOffsets()[(int) objs.get(i).getNumber()] = -((counter[0] << 8) + numIDs);

			numIDs += 1;

			if (numIDs > maxPack || i == objs.size() - 1) {

				PDFCosStream objStm = new PDFCosStream();
				
				byte[] header = PdfDocEncodings.STANDARD.getBytes(sb.toString());

				PDFBlockStream final_mem = new PDFBlockStream();

				final_mem.write(header, 0, header.length);

				mem.setPosition(0);
				mem.writeTo(final_mem);
				final_mem.setPosition(0);

				objStm.setInternalStream(PDFFilter.flateEncode(final_mem));
				objStm.put(PDFCosNames.Filter, PDFCosNames.FlateDecode);
				objStm.put(PDFCosNames.Type, PDFCosNames.ObjStm);
				objStm.put(PDFCosNames.N, new PDFCosNumber(numIDs));
				objStm.put(PDFCosNames.First, new PDFCosNumber(sb.length()));

				objStm.assignObjectNumber(memWriter, counter[0]);
				result.add(objStm);

				// Resets the buffer, the index and the header text, and moves to the next stream
				// number for the next batch.
				mem.setLength(0);
				numIDs = 0;

				counter[0] += 1;
				sb.delete(0, sb.length());
			}
		}

		return result;
	}

	/**
	 * Returns the object cached in the xref slot. It reads the object from the file when the slot
	 * is empty, or when the cached object is a partially loaded stream and update is true, and
	 * stores the result back in the slot. Numbers beyond the table and missing slots give null.
	 */
	public PDFCosObject getCosObjectByNumber(int objectNumber, boolean update) {

		PDFCosObject result = null;

		if (objectNumber < cosFile.getXrefEntries().length) {
			CosObjectSlot slot = cosFile.getXrefEntries()[objectNumber];
			if (slot != null) {
				result = slot.getObject();
				PDFCosStream stm = result instanceof PDFCosStream ? (PDFCosStream) result : null;

				boolean updateObj = stm != null && stm.getIsLoadedPartially() && update;

				if (result == null || updateObj) {
					PDFCosIndirectReference rf = new PDFCosIndirectReference(objectNumber, 0);
					result = cosFile.getObject(rf, this.securityHandler, update, "");
					slot.setObject(result);
				}
			}
		}

		return result;
	}

	/**
	 * detectEncryption reports its second result through the one-element array.
	 */
	public static PDFFileEncryptionInfo getPDFFileEncryptionInfo(Stream stream) {
		int[] val = new int[1];
		PDFEncryptionAlgorithm alg = PdfDocumentHelper.detectEncryption(stream, val);

		PDFFileEncryptionInfo info = new PDFFileEncryptionInfo(alg, val[0]);

		return info;
	}

	public static boolean isPDFFileEncrypted(Stream stream) {

		PDFFileEncryptionInfo info = getPDFFileEncryptionInfo(stream);
		return info.getEncryptionAlgorithm() != PDFEncryptionAlgorithm.NONE;
	}

	public static boolean isPDFFileUserPassword(Stream stream, String password) {
		return checkPassword(stream, password, 1);
	}

	public static boolean isPDFFileOwnerPassword(Stream stream, String password) {
		return checkPassword(stream, password, 2);
	}

	/**
	 * Type 1 checks the user password and type 2 the owner password. The stream position is
	 * restored afterwards, so the caller can still use the stream. If both open and rebuild fail,
	 * the result is false.
	 */
	private static boolean checkPassword(Stream stream, String password, int type) {
		boolean result = false;

		long currentPosition = stream.getPosition();

		CosFileReader cosFile = new CosFileReader(stream);

		boolean success = cosFile.open(password, false);

		if (!success) {
			success = cosFile.rebuildXref(currentPosition);
		}

		if (success) {
			result = cosFile.authenticate(password, type);
		}

		stream.setPosition(currentPosition);

		return result;
	}


	/**
	 * Length of the reader's xref entry array, which getCosObjectByNumber indexes by object
	 * number.
	 */
	public int getCosObjectCount() {
		return cosFile.getXrefEntries().length;
	}

	public PDFDocumentInformation extractDocumentInformation() {
		return PdfDocumentHelper.getDocumentInformation(this);
	}

	public PDFPageContent extractPageContent(int pageNumber, boolean enableOC, boolean respectVisibility) {
		return extractPageContent(pageNumber, null, enableOC, respectVisibility);
	}

	public PDFPageContent extractPageContent(int pageNumber, PDFDisplayRectangle displayBox, boolean enableOC,
			boolean respectVisibility) {
		PDFPageContent pageContent = PdfDocumentHelper.buildPageContent(this, pageNumber, displayBox, enableOC,
				respectVisibility);
		return pageContent;
	}

	/**
	 * Both ends are included and 0-based as in the single-page overload; a start after the end
	 * returns an empty array.
	 */
	public PDFPageContent[] extractPageContent(int pageStart, int pageEnd, boolean enableOC, boolean respectVisibility) {
		ArrayList<PDFPageContent> contentList = new ArrayList<PDFPageContent>();
		for (int pg = pageStart; pg <= pageEnd; pg++) {

			PDFPageContent pageContent = extractPageContent(pg, enableOC, respectVisibility);
			contentList.add(pageContent);
		}
		PDFPageContent[] content = contentList.toArray(new PDFPageContent[contentList.size()]);

		return content;
	}

	public String[] extractPageOptionalContentGroupNames(int pageNumber) throws IllegalArgumentException {

		return PdfDocumentHelper.getOptionalContentGroupNames(this, pageNumber);
	}

	/**
	 * The page number is 0-based, checked against the reader's page count. /SeparationInfo is
	 * attached only when the page dictionary has one.
	 */
	public PDFPageInfo extractPageInfo(int pageNumber) throws IllegalArgumentException {
		if (pageNumber < 0 || pageNumber >= cosFile.getPageCount()) {
			throw new IllegalArgumentException("pageNumber is out of range");
		}

		PDFCosDictionary[] pages = cosFile.getPages(new int[] {pageNumber }, false, false);

		PDFPageInfo pageInfo = new PDFPageInfo(pages[0]);

		PDFCosDictionary cosSepInfo = pages[0].getAsCosDictionary(PDFCosNames.SeparationInfo, null);
		if (cosSepInfo != null) {
			pageInfo.setSeparationInfo(new PDFSeparationInfo(cosSepInfo, cosFile));
		}

		return pageInfo;
	}

	/**
	 * Same 0-based range check as extractPageInfo, then takes the single page the helper returns.
	 */
	public PDFPage extractPage(int pageNumber) throws IllegalArgumentException {
		if (pageNumber < 0 || pageNumber >= cosFile.getPageCount()) {
			throw new IllegalArgumentException("pageNumber is out of range");
		}

		PDFPage page = PdfDocumentHelper.getPages(this, new int[] {pageNumber }, false)[0];

		return page;
	}

	public PDFPage[] extractPages(int startPageNumber, int endPageNumber) throws IllegalArgumentException {
		PDFPage[] result = PdfDocumentHelper.getPageRange(this, startPageNumber, endPageNumber);

		return result;
	}

	/**
	 * The reader loads the JavaScript entries before the collection reads them from the catalog;
	 * extractFileAttachments does the same for embedded files.
	 */
	public PDFJavaScriptBlockCollection extractJavaScriptFragments() {
		cosFile.loadJavaScript();

		PDFJavaScriptBlockCollection jsBlocks = new PDFJavaScriptBlockCollection(this.documentCatalog);

		return jsBlocks;
	}

	public PDFNamedDestinationCollection extractNamedDestinations() {
		PDFNamedDestinationCollection namedDestinations = extractNamedDestinations(false);

		return namedDestinations;
	}

	public PDFNamedDestinationCollection extractNamedDestinations(boolean custom) {
		return PdfDocumentHelper.getNamedDestinations(this, custom);
	}

	public PDFDocumentFileAttachmentCollection extractFileAttachments() {
		cosFile.loadEmbeddedFiles(true);
		return new PDFDocumentFileAttachmentCollection(documentCatalog);
	}

	public PDFOutlineItemCollection extractOutlines() {
		return PdfDocumentHelper.getOutline(this);
	}

	public PDFPageOptionalContent extractPageOptionalContentGroup(int pageNumber, String name) {
		return PdfDocumentHelper.getOptionalContent(this, pageNumber, name);
	}

	public String extractXmpMetadata() {
		return PdfDocumentHelper.getMetadataXml(this);
	}

}
