/*
 * Walks the operators of one PDF content stream, as delivered by the PDFContentParser base class
 * through handleOperator, and turns them into calls on a PageRenderer for path painting, clipping,
 * shadings, images, form XObjects and glyph runs. A stack of ExtendedGraphicsState objects follows
 * q/Q nesting, and popped states are recycled through a free pool; most operators read or change
 * the state on top. Path operators grow one Path, which a painting operator hands to the renderer
 * and then resets. A clip recorded by W or W* is applied right after that paint or at n.
 * Optional-content markers keep a visibility stack that suppresses drawing but not state changes,
 * and fonts and colour spaces are resolved from the container's resources and cached.
 */
package com.evnotor.pdf4java.render.contentstream;

import com.evnotor.pdf4java.PDFContentStreamContainer;
import com.evnotor.pdf4java.content.images.PDFVisualImage;
import com.evnotor.pdf4java.content.internal.PDFContentParser;
import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosDictionaryContainer;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;
import com.evnotor.pdf4java.core.cos.PDFCosObject;
import com.evnotor.pdf4java.core.cos.PDFCosObjectType;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.core.cos.PDFCosString;
import com.evnotor.pdf4java.core.cos.internal.PDFCustomCosNames;
import com.evnotor.pdf4java.core.encodings.PDFCmapFactory;
import com.evnotor.pdf4java.core.exceptions.PDFInvalidDataException;
import com.evnotor.pdf4java.core.exceptions.PDFInvalidPageContentException;
import com.evnotor.pdf4java.graphics.PDFBlendMode;
import com.evnotor.pdf4java.graphics.PDFFillMode;
import com.evnotor.pdf4java.graphics.PDFLineCap;
import com.evnotor.pdf4java.graphics.PDFLineJoin;
import com.evnotor.pdf4java.graphics.PDFMatrix;
import com.evnotor.pdf4java.graphics.colors.PDFCmykColorSpace;
import com.evnotor.pdf4java.graphics.colors.PDFColorSpace;
import com.evnotor.pdf4java.graphics.colors.PDFColorSpaceType;
import com.evnotor.pdf4java.graphics.colors.PDFGrayColorSpace;
import com.evnotor.pdf4java.graphics.colors.PDFIccColorSpace;
import com.evnotor.pdf4java.graphics.colors.PDFIndexedColorSpace;
import com.evnotor.pdf4java.graphics.colors.PDFPatternColorSpace;
import com.evnotor.pdf4java.graphics.colors.PDFRgbColorSpace;
import com.evnotor.pdf4java.graphics.fonts.PDFTextRenderingMode;
import com.evnotor.pdf4java.graphics.internal.PDFGraphicsState;
import com.evnotor.pdf4java.graphics.operators.PDFContentStreamOperatorType;
import com.evnotor.pdf4java.graphics.patterns.PDFPattern;
import com.evnotor.pdf4java.internal.imaging.PDFImageDecoder;
import com.evnotor.pdf4java.internal.imaging.PDFImageDecoderContext;
import com.evnotor.pdf4java.render.font.FontLoader;
import com.evnotor.pdf4java.render.font.FontResource;
import com.evnotor.pdf4java.render.font.FontType;
import com.evnotor.pdf4java.render.font.TextGlyph;
import com.evnotor.pdf4java.render.renderingsurfaces.images.ImagePattern;
import com.evnotor.pdf4java.render.PDFFontSubstitution;
import com.evnotor.pdf4java.render.PDFLayerRenderTarget;
import com.evnotor.pdf4java.render.PDFRenderingError;
import com.evnotor.pdf4java.render.PDFRenderingErrorHandling;
import com.evnotor.pdf4java.render.PDFRenderingErrorType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Stack;

/**
 * PDF Graphics Content Stream Renderer
 */
class ContentStreamRenderer extends PDFContentParser {
	
	/**
	 * Receives every paint, clip, state save and restore, shading, image, form and glyph run
	 * produced here.
	 */
	private final PageRenderer renderer;
	/**
	 * Page number stamped on each PDFRenderingError this instance records.
	 */
	private final int pageIndex;
	/**
	 * Pool of ExtendedGraphicsState objects released by Q; obtainGraphicsState reuses them before
	 * allocating, so repeated q/Q pairs at the same depth reuse the same objects.
	 */
	private final Stack<ExtendedGraphicsState> freeStates;
	/**
	 * Caller-owned error list; records are appended here and never removed.
	 */
	private final ArrayList<PDFRenderingError> errors;
	/**
	 * When true, resetPath builds a brand-new Path for each new path instead of rewinding the
	 * single reusable one, so a Path already handed to the renderer is not modified afterwards by
	 * this class.
	 */
	private boolean fastPath;
	/**
	 * Nesting depth passed on to the soft masks, shadings and colour spaces created here.
	 */
	private int depth;
	
	/**
	 * Document's optional-content properties; when null, isContentVisible reports every group as
	 * visible.
	 */
	private final PDFCosDictionary ocProperties;
	/**
	 * Which usage of optional content decides visibility; ALL_CONTENT turns off all marked-content
	 * tracking in handleOperator.
	 */
	private final PDFLayerRenderTarget layerTarget;
	
	/**
	 * One entry per open BDC or BMC, holding the visibility in effect inside it; EMC pops back to
	 * the enclosing value.
	 */
	private final Stack<Boolean> visibilityStack;
	/**
	 * False while inside hidden optional content; painting, shading, image and XObject operators
	 * and text drawing check it, while state, path and text-positioning operators run regardless.
	 */
	private boolean contentVisible;
	
	/**
	 * Scratch buffer filled by the font's getMetrics and getVerticalMetrics; showGlyph reads
	 * entries 2, 3 and 4 and reuses the buffer for every glyph.
	 */
	private final double[] fontMetrics;
	/**
	 * Path under construction; its last segment decides whether m and re replace the start point
	 * or add a new segment.
	 */
	private Path currentPath;
	/**
	 * Move-to (0,0) head segment that the rewound path restarts from when fastPath is off.
	 */
	private final PathData basePath;
	/**
	 * Path recorded by W or W*; it becomes a clip only when the next painting operator or n ends
	 * the path, and is then cleared.
	 */
	private Path pendingClipPath;
	/**
	 * Winding rule chosen by the most recent W (non-zero) or W* (even-odd).
	 */
	private PDFFillMode clipFillMode;
	/**
	 * Stored and exposed only; the second constructor seeds it from the initial graphics state,
	 * the first starts at zero.
	 */
	private int clipDepth;
	/**
	 * Running count of BT operators, copied into the state at each BT; carried over from the
	 * initial state when one is given.
	 */
	private int btCount;
	
	/**
	 * Handed unchanged to every image decode, for both image XObjects and inline images.
	 */
	protected PDFImageDecoderContext imageDecoderContext;
	
	/**
	 * Chooses whether a problem throws, is recorded and then stops processing, or is recorded and
	 * skipped; defaults to IGNORE_PAGE_CONTENT_ERRORS.
	 */
	private PDFRenderingErrorHandling errorHandling;
	
	/**
	 * Passed to FontLoader for every font kind except Type3.
	 */
	private PDFFontSubstitution fontSubstitution;
	/**
	 * Passed to FontLoader only when a Type0 font is loaded.
	 */
	private PDFCmapFactory cmapFactory;
	
	/**
	 * Colour spaces by resource name value, shared by stroke and fill lookups; each CS or cs
	 * writes its result here, so later selections of the same name reuse the same object.
	 */
	private final HashMap<String, PDFColorSpace> colorSpaces;
	/**
	 * Fonts loaded by this instance, keyed by "F:" plus the font resource name.
	 */
	private final HashMap<String, Object> fontCache;
    /**
     * Caller-supplied map from a font dictionary's original object number to its FontResource, so
     * several renderers given the same map share one loaded font.
     */
    private final HashMap<Long, Object> fontsByObjectNumber;
	
	/**
	 * Creates a renderer that starts from a default ExtendedGraphicsState, clip depth zero and BT
	 * count zero.
	 */
	public ContentStreamRenderer(PageRenderer renderer, HashMap<Long, Object> fontsByObjectNumber, int pageIndex,
								 ArrayList<PDFRenderingError> errors,
								 byte[] data, PDFLayerRenderTarget layerTarget, PDFCosDictionary ocProperties,
								 boolean fastPath, int depth) {
		super(null, data);
		this.renderer = renderer;
		// The base parser's initial state is replaced by an ExtendedGraphicsState, because the
		// operator handlers below cast the top of the stack to that subclass.
		graphicsState.pop();
		graphicsState.push(new ExtendedGraphicsState());
		// A path starts as a single move-to (0,0), counted as one segment of two coordinates;
		// resetPath restores this same shape.
		this.basePath = new PathData();
		this.basePath.setType((byte)1);
		this.basePath.setCoordinates(new double[] {0, 0});
		this.currentPath = new Path(this.basePath);
		this.colorSpaces = new HashMap<>();
		this.fontCache = new HashMap<>();
		this.fontsByObjectNumber = fontsByObjectNumber;
		this.fontMetrics = new double[64];
		this.clipDepth = 0;
		this.btCount = 0;
		this.errorHandling = PDFRenderingErrorHandling.IGNORE_PAGE_CONTENT_ERRORS;
		this.pageIndex = pageIndex;
		this.errors = errors;
		this.layerTarget = layerTarget;
		this.ocProperties = ocProperties;
		this.visibilityStack = new Stack<>();
		this.contentVisible = true;	
		this.freeStates = new Stack<>();		
		this.fastPath = fastPath;
		this.depth = depth;
	}
	
	/**
	 * Creates a renderer that continues from an existing graphics state, taking over its clip
	 * depth and BT count.
	 */
	public ContentStreamRenderer(
			PageRenderer renderer, ExtendedGraphicsState initialGraphicsState, HashMap<Long, Object> fontsByObjectNumber,
			int pageIndex, ArrayList<PDFRenderingError> errors,
            byte[] data, PDFLayerRenderTarget layerTarget, PDFCosDictionary ocProperties,
            boolean fastPath, int depth) {	
		super(null, initialGraphicsState, data);
		this.renderer = renderer;
		// The pool must exist before obtainGraphicsState runs two lines below, since that method
		// checks and pops it.
		this.freeStates = new Stack<>();
		graphicsState.pop();
		// The top of the stack is a separate ExtendedGraphicsState filled from the caller's, not
		// the caller's object itself.
		graphicsState.push(this.obtainGraphicsState(initialGraphicsState));
		this.basePath = new PathData();
		this.basePath.setType((byte)1);
		this.basePath.setCoordinates(new double[] {0, 0});
		this.currentPath = new Path(this.basePath);
		this.colorSpaces = new HashMap<>();
		this.fontCache = new HashMap<>();
		this.fontsByObjectNumber = fontsByObjectNumber;
		this.fontMetrics = new double[64];
		// Clip depth and BT count continue from the initial state instead of restarting at zero.
		this.clipDepth = initialGraphicsState.getClipDepth();
		this.btCount = initialGraphicsState.getBTCount();
		this.errorHandling = PDFRenderingErrorHandling.IGNORE_PAGE_CONTENT_ERRORS;
		this.pageIndex = pageIndex;
		this.errors = errors;
		this.layerTarget = layerTarget;
		this.ocProperties = ocProperties;
		this.visibilityStack = new Stack<>();
		this.contentVisible = true;			
		this.fastPath = fastPath;
		this.depth = depth;
	}
	
	public int getInitialClipDepth() {
		return this.clipDepth;
	}
	
	/**
	 * Overwrites the clip depth set at construction.
	 */
	public void setInitialClipDepth(int depth) {
		this.clipDepth = depth;
	}
	
	public int getBTCount() {
		return this.btCount;
	}
	
	/**
	 * Sets the counter that the next BT increments before storing it in the state.
	 */
	public void setBTCount(int count) {
		this.btCount = count;
	}
	
	public PDFImageDecoderContext getImageDecoderContext() {
		return imageDecoderContext;
	}

	/**
	 * Read at each image decode, so a value set before parsing applies to every image in the
	 * stream.
	 */
	public void setImageDecoderContext(PDFImageDecoderContext value) {
		imageDecoderContext = value;
	}

	/**
	 * Suggest the action to take in case of errors encountered when processing the page content stream
	 * @return action to take in case of errors
	 */
	public PDFRenderingErrorHandling getErrorHandling() {
		return this.errorHandling;
	}
	
	/**
	 * Suggest the action to take in case of errors encountered when processing the page content stream
	 * @param errorHandling action to take in case of errors
	 */
	public void setErrorHandling(PDFRenderingErrorHandling errorHandling) {
		this.errorHandling = errorHandling;
	}
	
	/**
	 * Takes effect only for fonts loaded after the call; fonts already in either cache keep how
	 * they were loaded.
	 */
	void setFontSubstitution(PDFFontSubstitution fontSubstitution) {
		this.fontSubstitution = fontSubstitution;
	}
	
	void setCmapFactory(PDFCmapFactory cmapFactory) {
		this.cmapFactory = cmapFactory;
	}
	
	/**
	 * Returns a pooled state, or a new one when the pool is empty, overwritten with the template's
	 * values via updateFromGraphicsState; callers push it, and Q later returns it to the pool.
	 */
	private ExtendedGraphicsState obtainGraphicsState(ExtendedGraphicsState template) {
		ExtendedGraphicsState res;
		if (freeStates.isEmpty()) {
			res = new ExtendedGraphicsState();
		} else {
			res = freeStates.pop();
		}
		res.updateFromGraphicsState(template);
		return res;
	}
	
	/**
	 * Ends the current path and discards any pending clip; called after every painting operator
	 * and after n.
	 */
	private void resetPath() {
		// Fast path: a new head segment and a new Path, leaving the previous Path and its segments
		// as they were.
		if (this.fastPath) {
			PathData basePath = new PathData();
			basePath.setType((byte)1);
			basePath.setCoordinates(new double[] {0, 0});
			this.currentPath = new Path(basePath);
		} else {
			// Otherwise the shared Path is rewound: the head becomes both first and last segment,
			// its link to later segments is cut, the counts return to one segment of two
			// coordinates, and invalidate is called on the rewound Path.
			this.currentPath.setFirstSegment(basePath);
			this.currentPath.setLastSegment(basePath);
			this.basePath.setNext(null);
			this.currentPath.coordinateCount = 2;
			this.currentPath.segmentCount = 1;
			this.currentPath.invalidate();
		}
		// A pending clip never outlives its path, so every caller applies it before calling here.
		this.pendingClipPath = null;
	}
	
	/**
	 * Dispatches one parsed operator. Numeric operands are read from index 1 of doubleOperands,
	 * and the error message reports doubleOperands[0] as their count; objects holds the
	 * non-numeric operands in order, and visitedGroups is forwarded to nested form rendering.
	 */
	@Override
	@SuppressWarnings("fallthrough")
	public void handleOperator(PDFContentStreamOperatorType op, double[] doubleOperands,
							   ArrayList<PDFCosObject> objects, HashSet<PDFCosDictionary> visitedGroups)
								throws PDFInvalidPageContentException, PDFInvalidDataException {
		
		// Malformed operators, as judged by isValidOperator, are reported before any state
		// changes. Both THROW modes throw the description; IGNORE_PAGE_CONTENT_ERRORS and
		// IGNORE_ALL_ERRORS record the error and then throw to end processing; the two
		// AND_CONTINUE modes record it and skip only this operator.
		if (!isValidOperator(op, doubleOperands, objects)) {
			String descr = String.format("Invalid page content. Incorrect operator definition. Op: %s; Double operands: %d; Object operands: %d",
										 op, (int)doubleOperands[0], objects.size());
			if ((this.errorHandling != PDFRenderingErrorHandling.THROW_EXCEPTION) && 
				(this.errorHandling != PDFRenderingErrorHandling.THROW_EXCEPTION_FOR_ANY_ERRORS)) {
				PDFRenderingError err = new PDFRenderingError(this.pageIndex, PDFRenderingErrorType.INVALID_PAGE_CONTENT_OPERATOR,
								  							  descr);
				errors.add(err);
				if ((this.errorHandling == PDFRenderingErrorHandling.IGNORE_PAGE_CONTENT_ERRORS) ||
					(this.errorHandling == PDFRenderingErrorHandling.IGNORE_ALL_ERRORS)) {
					throw new PDFInvalidPageContentException(err.getMessage());
				} else {
					return;
				}
			} else {
				throw new PDFInvalidPageContentException(descr);
			}			
		}
		
		// Marked-content handling does not return, so BDC, BMC and EMC also reach the chain below,
		// which has no branch for them.
		if (op == PDFContentStreamOperatorType.BEGIN_MARKED_CONTENT_PROPERTY_LIST) {
			if (layerTarget != PDFLayerRenderTarget.ALL_CONTENT) {
				boolean elementVisible = true;
				// Only a BDC whose first operand is /OC and whose second is a property name is
				// tested against a group; any other BDC keeps the enclosing visibility.
				if (objects.size() > 1) {
					PDFCosName tag = asName(objects.get(0));
					if (tag != null && tag.getValue().equals("/OC")) {
						PDFCosName name = asName(objects.get(1));
						if (name != null) {
							PDFCosDictionary ocg = ((PDFContentStreamContainer)context).getPropertyResource(name);
							if (ocg != null) {
								elementVisible = this.isContentVisible(ocg, layerTarget);
							}
						}
					}
				}
				// ANDed with the current value, so content nested in a hidden group stays hidden
				// even when its own group is visible: an outer hidden group then an inner visible
				// one gives false && true = false.
				this.contentVisible &= elementVisible;												
				this.visibilityStack.push(this.contentVisible);
			}
		} else if (op == PDFContentStreamOperatorType.BEGIN_MARKED_CONTENT) {
			if (layerTarget != PDFLayerRenderTarget.ALL_CONTENT) {
				// BMC carries no layer, so it repeats the enclosing value to keep BMC/EMC pairs
				// balanced against the stack.
				final boolean currentVisibility = this.visibilityStack.isEmpty() ? true : (boolean)this.visibilityStack.peek();
				this.visibilityStack.push(currentVisibility);
			}
		} else if (op == PDFContentStreamOperatorType.END_MARKED_CONTENT) {
			if (layerTarget != PDFLayerRenderTarget.ALL_CONTENT) {
				// An unmatched EMC on an empty stack is tolerated and visibility falls back to
				// true. Example: BDC hidden then BDC visible push false, false; one EMC leaves
				// false, a second empties the stack and gives true.
				if (!this.visibilityStack.isEmpty()) {
					this.visibilityStack.pop();
				}
				this.contentVisible = this.visibilityStack.isEmpty() ? true : this.visibilityStack.peek();					
			}
		}
		
		// q pushes a pooled copy of the current state and tells the renderer, so the renderer's
		// own saved states stay in step with this stack.
		if (op == PDFContentStreamOperatorType.SAVE_GRAPHICS_STATE ||
			op == PDFContentStreamOperatorType.SAVE_GRAPHICS_STATE_2) 
		{
			PDFGraphicsState curr = this.graphicsState.peek();
			this.graphicsState.push(obtainGraphicsState((ExtendedGraphicsState)curr));
			this.renderer.saveState((ExtendedGraphicsState)this.graphicsState.peek());
		} else if (op == PDFContentStreamOperatorType.RESTORE_GRAPHICS_STATE) {
			// Q drops a W or W* that has not yet been applied.
			this.pendingClipPath = null;
			// The bottom state is never popped; the popped one returns to the pool and the
			// renderer restores to the new top.
			if (this.graphicsState.size() > 1) {
				final PDFGraphicsState toFree = this.graphicsState.peek();
				this.graphicsState.pop();
				freeStates.push((ExtendedGraphicsState)toFree);
				PDFGraphicsState temp = this.graphicsState.peek();
				this.renderer.restoreState((ExtendedGraphicsState)temp);
			} else if ((this.errorHandling == PDFRenderingErrorHandling.THROW_EXCEPTION) ||
					   (this.errorHandling == PDFRenderingErrorHandling.THROW_EXCEPTION_FOR_ANY_ERRORS)) {
				throw new PDFInvalidPageContentException("Invalid page content. Too many restore graphics state operations");
			} else {
				final PDFRenderingError err = new PDFRenderingError(this.pageIndex,
						  PDFRenderingErrorType.TOO_MANY_GRAPHICS_STATE_RESTORES,
						  "Invalid page content. Too many restore graphics state operations");
			    errors.add(err);
				if ((this.errorHandling == PDFRenderingErrorHandling.IGNORE_PAGE_CONTENT_ERRORS) ||
				    (this.errorHandling == PDFRenderingErrorHandling.IGNORE_ALL_ERRORS)) {
					throw new PDFInvalidPageContentException(err.getMessage());
				}
			}	
		} else if (op == PDFContentStreamOperatorType.SET_GRAPHICS_STATE) {	
			// gs merges the named ExtGState resource into the current state in place.
			this.applyExtGState(asName(objects.get(0)), this.graphicsState.peek());				
		} else if (op == PDFContentStreamOperatorType.SET_STROKE_COLORSPACE) {
			this.setStrokeColorSpaceByName(asName(objects.get(0)));
		} else if (op == PDFContentStreamOperatorType.SET_FILL_COLORSPACE) {
			this.setFillColorSpaceByName(asName(objects.get(0)));
		} else if (op == PDFContentStreamOperatorType.SET_STROKE_COLOR) {
			// SC takes as many operands as the current stroke space has components, starting at
			// index 1; for DeviceRGB with 0.2 0.4 0.6 it copies three values.
			PDFGraphicsState curr = this.graphicsState.peek();
			double[] colors = new double[curr.getStrokeColorSpace().getColorComponentCount()];
			System.arraycopy(doubleOperands, 1, colors, 0, colors.length);
			curr.setStrokeColor(colors);
		} else if (op == PDFContentStreamOperatorType.SET_STROKE_COLOR_N) {
			// SCN: in a pattern space the name operand selects a pattern resource; in any other
			// space it behaves like SC.
			PDFGraphicsState curr = this.graphicsState.peek();
			if (curr.getStrokeColorSpace() != null)	{
				if (curr.getStrokeColorSpace().getType() == PDFColorSpaceType.PATTERN) {
					// The pattern name is stored as the colour-space ID before the lookup, even
					// when the resource turns out to be missing.
					curr.setStrokeColorSpaceID(objects.get(0).toString());
					PDFCosDictionary pattern = ((PDFContentStreamContainer)context).getPatternResource(asName(objects.get(0)));
					if (pattern != null) {
						// PatternType defaults to 0, which matches neither branch and leaves the
						// current stroke pattern in place; PaintType defaults to 1, so colour
						// operands are copied only when PaintType 2 is given.
						int patternType = (int)pattern.getAsNumber(PDFCosNames.PatternType, 0);
						if (patternType == 1) {
							int paintType = (int)pattern.getAsNumber(PDFCosNames.PaintType, 1);
							if (paintType == 2) {
								double[] colors = new double[4];
								System.arraycopy(doubleOperands, 1, colors, 0, colors.length);
								curr.setStrokeColor(colors);
							}
							// Tiling patterns are built by the renderer; true marks the stroke
							// side, the fill branch passes false.
							this.renderer.loadPattern((PDFCosStream)(PDFCosObject)pattern, (ExtendedGraphicsState)curr, true);
						} else if (patternType == 2) {
							((ExtendedGraphicsState)curr).setStrokePattern(new ColorPattern());
							((ExtendedGraphicsState)curr).getStrokePattern().setShading(buildShading(curr, pattern));
						}
					}						
				} else {
					double[] colors = new double[curr.getStrokeColorSpace().getColorComponentCount()];
					System.arraycopy(doubleOperands, 1, colors, 0, colors.length);
					curr.setStrokeColor(colors);						
				}
			}
		} else if (op == PDFContentStreamOperatorType.SET_FILL_COLOR) {
			PDFGraphicsState curr = this.graphicsState.peek();
			double[] colors = new double[curr.getFillColorSpace().getColorComponentCount()];
			System.arraycopy(doubleOperands, 1, colors, 0, colors.length);
			curr.setFillColor(colors);
		} else if (op == PDFContentStreamOperatorType.SET_FILL_COLOR_N) {
			// Same as SCN above, applied to the fill colour and fill pattern.
			PDFGraphicsState curr = this.graphicsState.peek();
			if (curr.getFillColorSpace() != null) {
				if (curr.getFillColorSpace().getType() == PDFColorSpaceType.PATTERN) {
					curr.setFillColorSpaceID(objects.get(0).toString());
					PDFCosDictionary pattern = ((PDFContentStreamContainer)context).getPatternResource(asName(objects.get(0)));
					if (pattern != null) {
						int patternType = (int)pattern.getAsNumber(PDFCosNames.PatternType, 0);
						if (patternType == 1) {
							int paintType = (int)pattern.getAsNumber(PDFCosNames.PaintType, 1);
							if (paintType == 2) {
								double[] colors = new double[4];
								System.arraycopy(doubleOperands, 1, colors, 0, colors.length);
								curr.setFillColor(colors);
							}
							this.renderer.loadPattern((PDFCosStream)(PDFCosObject)pattern, (ExtendedGraphicsState)curr, false);
						} else if (patternType == 2) {
							((ExtendedGraphicsState)curr).setFillPattern(new ColorPattern());
							((ExtendedGraphicsState)curr).getFillPattern().setShading(buildShading(curr, pattern));
						}							
					}						
				} else {
					double[] colors = new double[curr.getFillColorSpace().getColorComponentCount()];
					System.arraycopy(doubleOperands, 1, colors, 0, colors.length);
					curr.setFillColor(colors);					
				}					
			}	
		} else if (op == PDFContentStreamOperatorType.SET_RGB_STROKE) {
			// RG, rg, K, k, G and g first switch to the matching device space, which also resets
			// the colour to that space's default, and then overwrite it with the operands.
			this.setStrokeColorSpaceByName(PDFCosNames.DeviceRGB);
			PDFGraphicsState curr = this.graphicsState.peek();
			double[] colors = new double[curr.getStrokeColorSpace().getColorComponentCount()];
			System.arraycopy(doubleOperands, 1, colors, 0, colors.length);
			curr.setStrokeColor(colors);
		} else if (op == PDFContentStreamOperatorType.SET_RGB_FILL) {
			this.setFillColorSpaceByName(PDFCosNames.DeviceRGB);
			PDFGraphicsState curr = this.graphicsState.peek();
			double[] colors = new double[curr.getFillColorSpace().getColorComponentCount()];
			System.arraycopy(doubleOperands, 1, colors, 0, colors.length);
			curr.setFillColor(colors);
		} else if (op == PDFContentStreamOperatorType.SET_CMYK_STROKE) {
			this.setStrokeColorSpaceByName(PDFCosNames.DeviceCMYK);
			PDFGraphicsState curr = this.graphicsState.peek();
			double[] colors = new double[curr.getStrokeColorSpace().getColorComponentCount()];
			System.arraycopy(doubleOperands, 1, colors, 0, colors.length);
			curr.setStrokeColor(colors);
		} else if (op == PDFContentStreamOperatorType.SET_CMYK_FILL) {
			this.setFillColorSpaceByName(PDFCosNames.DeviceCMYK);
			PDFGraphicsState curr = this.graphicsState.peek();
			double[] colors = new double[curr.getFillColorSpace().getColorComponentCount()];
			System.arraycopy(doubleOperands, 1, colors, 0, colors.length);
			curr.setFillColor(colors);
		} else if (op == PDFContentStreamOperatorType.SET_GRAY_STROKE) {
			this.setStrokeColorSpaceByName(PDFCosNames.DeviceGray);
			PDFGraphicsState curr = this.graphicsState.peek();
			double[] colors = new double[curr.getStrokeColorSpace().getColorComponentCount()];
			System.arraycopy(doubleOperands, 1, colors, 0, colors.length);
			curr.setStrokeColor(colors);
		} else if (op == PDFContentStreamOperatorType.SET_GRAY_FILL) {
			this.setFillColorSpaceByName(PDFCosNames.DeviceGray);
			PDFGraphicsState curr = this.graphicsState.peek();
			double[] colors = new double[curr.getFillColorSpace().getColorComponentCount()];
			System.arraycopy(doubleOperands, 1, colors, 0, colors.length);
			curr.setFillColor(colors);
		} else if (op == PDFContentStreamOperatorType.CONCATENATE_MATRIX) {
			// cm builds a matrix from the six operands a b c d e f and combines it into the
			// current CTM in place, so it lasts until Q restores an earlier state.
			PDFMatrix matrix = new PDFMatrix(doubleOperands[1], doubleOperands[2], doubleOperands[3],
											 doubleOperands[4], doubleOperands[5], doubleOperands[6]);
			this.graphicsState.peek().getCTM().multiply(matrix, false);
		} else if (op == PDFContentStreamOperatorType.MOVE_TO) {
			// If the path ends in a move, m replaces that point instead of adding a segment, so
			// consecutive moves, including the initial move to (0,0), collapse into one.
			if (this.currentPath.getLastSegment().getType() == 1) {
				this.currentPath.getLastSegment().setCoordinates(new double[] {doubleOperands[1], doubleOperands[2]});
			} else {
				PathData pathData = new PathData();
				pathData.setType((byte)1);
				pathData.setCoordinates(new double[] {doubleOperands[1], doubleOperands[2]});
				this.currentPath.addSegment(pathData);
			}				
		} else if (op == PDFContentStreamOperatorType.LINE_TO) {
			// Segment types as built here: 1 move, 2 line, 3 c, 4 v, 5 y, 6 close.
			PathData pathData = new PathData();
			pathData.setType((byte)2);
			pathData.setCoordinates(new double[] {doubleOperands[1], doubleOperands[2]});
			this.currentPath.addSegment(pathData);
		} else if (op == PDFContentStreamOperatorType.RECTANGLE) {
			// re expands into a move, three lines, a close and a new move back to the start
			// corner. Example: 10 20 30 40 gives (10,20), (40,20), (40,60), (10,60), close, then a
			// move to (10,20).
			double x = doubleOperands[1];
			double y = doubleOperands[2];
			double w = doubleOperands[3];
			double h = doubleOperands[4];
			// Like m, the start corner reuses a trailing move segment instead of adding one.
			if (this.currentPath.getLastSegment().getType() == 1) {
				this.currentPath.getLastSegment().setCoordinates(new double[] {x, y});
			} else {
				PathData pathData = new PathData();
				pathData.setType((byte)1);
				pathData.setCoordinates(new double[] {x, y});
				this.currentPath.addSegment(pathData);
			}					
			PathData pathData = new PathData();
			pathData.setType((byte)2);
			pathData.setCoordinates(new double[] {x + w, y});
			this.currentPath.addSegment(pathData);
			pathData = new PathData();
			pathData.setType((byte)2);
			pathData.setCoordinates(new double[] {x + w, y + h});
			this.currentPath.addSegment(pathData);
			pathData = new PathData();
			pathData.setType((byte)2);
			pathData.setCoordinates(new double[] {x, y + h});
			this.currentPath.addSegment(pathData);
			pathData = new PathData();
			pathData.setType((byte)6);
			pathData.setCoordinates(new double[0]);
			this.currentPath.addSegment(pathData);
			// The move after the close leaves the current point at (x, y) for any following
			// segments.
			pathData = new PathData();
			pathData.setType((byte)1);
			pathData.setCoordinates(new double[] {x, y});
			this.currentPath.addSegment(pathData);
		} else if (op == PDFContentStreamOperatorType.C_CURVE_TO) {
			PathData pathData = new PathData();
			pathData.setType((byte)3);
			pathData.setCoordinates(new double[] {doubleOperands[1], doubleOperands[2], doubleOperands[3],
									 doubleOperands[4], doubleOperands[5], doubleOperands[6]});
			this.currentPath.addSegment(pathData);
		} else if (op == PDFContentStreamOperatorType.V_CURVE_TO) {
			// In PDF, v takes the current point as its first control point; only its four operands
			// are stored, under type 4.
			PathData pathData = new PathData();
			pathData.setType((byte)4);
			pathData.setCoordinates(new double[] {doubleOperands[1], doubleOperands[2], doubleOperands[3], doubleOperands[4]});
			this.currentPath.addSegment(pathData);
		} else if (op == PDFContentStreamOperatorType.Y_CURVE_TO) {
			// In PDF, y's second control point equals its end point; only its four operands are
			// stored, under type 5.
			PathData pathData = new PathData();
			pathData.setType((byte)5);
			pathData.setCoordinates(new double[] {doubleOperands[1], doubleOperands[2], doubleOperands[3], doubleOperands[4]});
			this.currentPath.addSegment(pathData);
		} else if (op == PDFContentStreamOperatorType.CLOSE_SUBPATH) {
			PathData pathData = new PathData();
			pathData.setType((byte)6);
			pathData.setCoordinates(new double[0]);
			this.currentPath.addSegment(pathData);
		} else if (op == PDFContentStreamOperatorType.END_PATH) {
			// n paints nothing but still applies a pending W or W* clip, then ends the path.
			if (this.pendingClipPath != null) {
				this.renderer.clipPath(this.pendingClipPath, (ExtendedGraphicsState)this.graphicsState.peek(),
									   this.clipFillMode, false);
				this.pendingClipPath = null;
			}
			resetPath();
		} else if (op == PDFContentStreamOperatorType.SET_LINE_WIDTH) {
			this.graphicsState.peek().setLineWidth(doubleOperands[1]);
		} else if (op == PDFContentStreamOperatorType.SET_MITER_LIMIT) {
			this.graphicsState.peek().setMiterLimit(doubleOperands[1]);
		} else if (op == PDFContentStreamOperatorType.SET_LINE_JOIN) {
			this.graphicsState.peek().setLineJoin(PDFLineJoin.fromValue((int)doubleOperands[1]));
		} else if (op == PDFContentStreamOperatorType.SET_LINE_CAP) {
			this.graphicsState.peek().setLineCap(PDFLineCap.fromValue((int)doubleOperands[1]));
		} else if (op == PDFContentStreamOperatorType.SET_LINE_DASH_PATTERN) {
			// d: the phase is the only numeric operand, and the dash array arrives as the first
			// object operand.
			PDFGraphicsState curr = this.graphicsState.peek();
			curr.setDashPhase(doubleOperands[1]);
			curr.setDashPattern(asArray(objects.get(0)).toDoubleArray());
		} else if (op == PDFContentStreamOperatorType.STROKE) {
			// Order for every painting operator: paint with the current path, then apply any
			// pending clip, then reset, so the clip affects later content but not this paint.
			// Hidden content gets neither, yet resetPath still clears both.
			if (contentVisible) {
				renderer.renderStroke(this.currentPath, (ExtendedGraphicsState)this.graphicsState.peek(), false);
				if (this.pendingClipPath != null) {
					renderer.clipPath(this.pendingClipPath, (ExtendedGraphicsState)this.graphicsState.peek(),
									  this.clipFillMode, false);
					this.pendingClipPath = null;
				}
			}
			resetPath();
		} else if (op == PDFContentStreamOperatorType.CLOSE_STROKE) {
			// s adds a close segment before stroking; it is added only when visible, since the
			// path is reset either way.
			if (contentVisible) {
				PathData pathData = new PathData();
				pathData.setType((byte)6);
				pathData.setCoordinates(new double[0]);
				this.currentPath.addSegment(pathData);
				renderer.renderStroke(this.currentPath, (ExtendedGraphicsState)this.graphicsState.peek(), false);
				if (this.pendingClipPath != null) {
					renderer.clipPath(this.pendingClipPath, (ExtendedGraphicsState)this.graphicsState.peek(),
									  this.clipFillMode, false);
					this.pendingClipPath = null;
				}
			}
			resetPath();
		} else if (op == PDFContentStreamOperatorType.FILL_NON_ZERO ||
				   op == PDFContentStreamOperatorType.FILL_NON_ZERO_2) {
			// f and F behave the same, filling with the non-zero rule.
			if (contentVisible) {
				renderer.renderFill(this.currentPath, (ExtendedGraphicsState)this.graphicsState.peek(),
									PDFFillMode.NON_ZERO_WINDING, false);
				if (this.pendingClipPath != null) {
					renderer.clipPath(this.pendingClipPath, (ExtendedGraphicsState)this.graphicsState.peek(),
									  this.clipFillMode, false);
					this.pendingClipPath = null;
				}
			}
			resetPath();
		} else if (op == PDFContentStreamOperatorType.FILL_ODD_EVEN) {
			if (contentVisible) {
				renderer.renderFill(this.currentPath, (ExtendedGraphicsState)this.graphicsState.peek(),
									PDFFillMode.EVEN_ODD, false);
				if (this.pendingClipPath != null) {
					renderer.clipPath(this.pendingClipPath, (ExtendedGraphicsState)this.graphicsState.peek(),
									  this.clipFillMode, false);
					this.pendingClipPath = null;
				}					
			}
			resetPath();
		} else if (op == PDFContentStreamOperatorType.CLOSE_FILL_NON_ZERO_STROKE) {
			// b closes the path, then fills it non-zero and strokes it in one renderer call.
			if (contentVisible) {
				PathData pathData = new PathData();
				pathData.setType((byte)6);
				pathData.setCoordinates(new double[0]);
				this.currentPath.addSegment(pathData);
				renderer.renderFillAndStroke(this.currentPath, (ExtendedGraphicsState)this.graphicsState.peek(),
						PDFFillMode.NON_ZERO_WINDING, false);
				if (this.pendingClipPath != null) {
					renderer.clipPath(this.pendingClipPath, (ExtendedGraphicsState)this.graphicsState.peek(),
									  this.clipFillMode, false);
					this.pendingClipPath = null;
				}				
			}
			resetPath();
		} else if (op == PDFContentStreamOperatorType.CLOSE_FILL_EVEN_ODD_STROKE) {
			// b* closes the path, then fills it even-odd and strokes it.
			if (contentVisible) {
				PathData pathData = new PathData();
				pathData.setType((byte)6);
				pathData.setCoordinates(new double[0]);
				this.currentPath.addSegment(pathData);
				renderer.renderFillAndStroke(this.currentPath, (ExtendedGraphicsState)this.graphicsState.peek(),
						PDFFillMode.EVEN_ODD, false);
				if (this.pendingClipPath != null) {
					renderer.clipPath(this.pendingClipPath, (ExtendedGraphicsState)this.graphicsState.peek(),
									  this.clipFillMode, false);
					this.pendingClipPath = null;
				}
			}
			resetPath();
		} else if (op == PDFContentStreamOperatorType.FILL_NON_ZERO_STROKE) {
			// B fills non-zero and strokes without closing the path.
			if (contentVisible) {
				renderer.renderFillAndStroke(this.currentPath, (ExtendedGraphicsState)this.graphicsState.peek(),
						PDFFillMode.NON_ZERO_WINDING, false);
				if (this.pendingClipPath != null) {
					renderer.clipPath(this.pendingClipPath, (ExtendedGraphicsState)this.graphicsState.peek(),
									  this.clipFillMode, false);
					this.pendingClipPath = null;
				}
			}
			resetPath();
		} else if (op == PDFContentStreamOperatorType.FILL_EVEN_ODD_STROKE) {
			if (contentVisible) {
				renderer.renderFillAndStroke(this.currentPath, (ExtendedGraphicsState)this.graphicsState.peek(),
									     	 PDFFillMode.EVEN_ODD, false);
				if (this.pendingClipPath != null) {
					renderer.clipPath(this.pendingClipPath, (ExtendedGraphicsState)this.graphicsState.peek(),
									  this.clipFillMode, false);
					this.pendingClipPath = null;
				}					
			}
			resetPath();
		} else if (op == PDFContentStreamOperatorType.SET_CLIP_NON_ZERO) {
			// A path holding only its initial move sets no clip
			if  ((this.currentPath.coordinateCount == 2) && 
				 this.currentPath.getFirstSegment().getType() == 1) {
				return;
			}
			// W only records the path; the clip takes effect when the path ends. With fastPath off
			// this is the same Path object that resetPath rewinds, which is why every path-ending
			// operator applies it before resetting.
			this.pendingClipPath = this.currentPath;
			this.clipFillMode = PDFFillMode.NON_ZERO_WINDING;			
		} else if (op == PDFContentStreamOperatorType.SET_CLIP_EVEN_ODD) {
			// W* follows the same rules with the even-odd rule.
			if ((this.currentPath.coordinateCount == 2) &&
				 this.currentPath.getFirstSegment().getType() == 1) {
				return;
			}
			this.pendingClipPath = this.currentPath;
			this.clipFillMode = PDFFillMode.EVEN_ODD;			
		} else if (op == PDFContentStreamOperatorType.SET_SHADING) {
			// sh resolves the named shading through buildShading, which uses the current CTM as
			// the transform because a plain shading dictionary has no pattern matrix.
			if (contentVisible) {
				PDFCosName name = asName(objects.get(0));
				Shading shading = this.loadShading(this.graphicsState.peek(), name);			
				renderer.renderShading(shading, (ExtendedGraphicsState)this.graphicsState.peek());				
			}	
		} else if (op == PDFContentStreamOperatorType.DISPLAY_XOBJECT) {
			// Hidden XObjects are skipped before any lookup, so missing or broken ones raise no
			// error while hidden.
			if (!contentVisible) {
				return;
			}
			PDFCosName name = asName(objects.get(0));
			PDFCosObject xObject = ((PDFContentStreamContainer)context).getXObjectResource(name);
			if (xObject != null) {
				// Non-stream XObject: THROW_EXCEPTION_FOR_ANY_ERRORS throws; every other mode,
				// THROW_EXCEPTION included, records INVALID_OBJECT_TYPE, and only
				// IGNORE_ALL_ERRORS then throws.
				PDFCosStream xObjectStream = xObject instanceof PDFCosStream ? (PDFCosStream)xObject : null;
				if (xObjectStream == null) {
					switch (this.errorHandling) {
						case THROW_EXCEPTION_FOR_ANY_ERRORS:
						 	 throw new PDFInvalidDataException(
							  		"XObject " + name.getValue() + " is not a stream Object");
						case THROW_EXCEPTION:
						case IGNORE_PAGE_CONTENT_ERRORS_AND_CONTINUE:
						case IGNORE_PAGE_CONTENT_ERRORS:
						case IGNORE_ALL_ERRORS_AND_CONTINUE:
						case IGNORE_ALL_ERRORS:
							PDFRenderingError err = new PDFRenderingError(this.pageIndex,
																		  PDFRenderingErrorType.INVALID_OBJECT_TYPE,
																		  "XObject " + name.getValue() + " is not a stream Object");
							errors.add(err);
							if (this.errorHandling == PDFRenderingErrorHandling.IGNORE_ALL_ERRORS) {
								throw new PDFInvalidDataException(err.getMessage());										
							}
					}
				} else {
					// Absent or empty stream data is reported under the same mode rules; when
					// nothing throws, handling of the XObject goes on to its subtype below.
					if ((xObjectStream.getInternalStream() == null) || (xObjectStream.getInternalStream().getLength() == 0)) {
						switch (this.errorHandling) {
							case THROW_EXCEPTION_FOR_ANY_ERRORS:
							 	 throw new PDFInvalidDataException(
									"Missing data for XObject " + name.getValue());
							case THROW_EXCEPTION:
							case IGNORE_PAGE_CONTENT_ERRORS_AND_CONTINUE:
							case IGNORE_PAGE_CONTENT_ERRORS:
							case IGNORE_ALL_ERRORS_AND_CONTINUE:
							case IGNORE_ALL_ERRORS:
								PDFRenderingError err = new PDFRenderingError(this.pageIndex,
																			  PDFRenderingErrorType.MISSING_IMAGE_DATA,
																			  "Missing data for XObject " + name.getValue());
								errors.add(err);
								if (this.errorHandling == PDFRenderingErrorHandling.IGNORE_ALL_ERRORS) {
									throw new PDFInvalidDataException(err.getMessage());										
								}
						}								
					}
					// Only /Image and /Form subtypes are drawn; an absent or other subtype is
					// passed over without an error.
					PDFCosName type = xObjectStream.get(PDFCosNames.Subtype) instanceof PDFCosName ? (PDFCosName)xObjectStream.get(PDFCosNames.Subtype) : null;
					if (type != null) {
						if (type.getValue().equals("/Image")) {
							// Image masks go to drawClippedObject and other images to drawObject;
							// a null result or one without image data is reported as
							// MISSING_IMAGE_DATA.
							PDFVisualImage image = PDFImageDecoder.decode(xObjectStream, true, true, false, imageDecoderContext);
							if ((image != null) && (image.getImageStream() != null)) {
								if (image.isImageMask()) {
									renderer.drawClippedObject(new ImagePaint(new ImagePattern(image, true)), (ExtendedGraphicsState)this.graphicsState.peek());
								} else {
									renderer.drawObject(new ImagePaint(new ImagePattern(image, false)), (ExtendedGraphicsState)this.graphicsState.peek());
								}
							} else {
								switch (this.errorHandling) {
									case THROW_EXCEPTION_FOR_ANY_ERRORS:
									 	 throw new PDFInvalidDataException(
											"Data for XObject " + name.getValue() + " could not be decoded");
									case THROW_EXCEPTION:
									case IGNORE_PAGE_CONTENT_ERRORS_AND_CONTINUE:
									case IGNORE_PAGE_CONTENT_ERRORS:
									case IGNORE_ALL_ERRORS_AND_CONTINUE:
									case IGNORE_ALL_ERRORS:
										PDFRenderingError err = new PDFRenderingError(this.pageIndex,
																					  PDFRenderingErrorType.MISSING_IMAGE_DATA,
																					  "Data for XObject " + name.getValue() + " could not be decoded");
										errors.add(err);
										if (this.errorHandling == PDFRenderingErrorHandling.IGNORE_ALL_ERRORS) {
											throw new PDFInvalidDataException(err.getMessage());										
										}
								}									
							}
						} else if (type.getValue().equals("/Form")) {
							// The form's Parent entry points at the current container's content
							// stream container only while renderForm runs and is set to null
							// afterwards; visitedGroups travels with the call.
							xObjectStream.put(PDFCosNames.Parent, ((PDFContentStreamContainer)context).getContentStreamContainer());
							renderer.renderForm(xObjectStream, (ExtendedGraphicsState)this.graphicsState.peek(), false, visitedGroups);
							xObjectStream.put(PDFCosNames.Parent, null);
						}
					}						
				}
			} else {
				// Unknown XObject name: reported as MISSING_OBJECT under the same mode rules.
				switch (this.errorHandling) {
					case THROW_EXCEPTION_FOR_ANY_ERRORS:
					 	 throw new PDFInvalidDataException(
						  		"XObject " + name.getValue() + " could not be found");
					case THROW_EXCEPTION:
					case IGNORE_PAGE_CONTENT_ERRORS_AND_CONTINUE:
					case IGNORE_PAGE_CONTENT_ERRORS:
					case IGNORE_ALL_ERRORS_AND_CONTINUE:
					case IGNORE_ALL_ERRORS:
						PDFRenderingError err = new PDFRenderingError(this.pageIndex,
																	  PDFRenderingErrorType.MISSING_OBJECT,
						  											  "XObject " + name.getValue() + " could not be found");
						errors.add(err);
						if (this.errorHandling == PDFRenderingErrorHandling.IGNORE_ALL_ERRORS) {
							throw new PDFInvalidDataException(err.getMessage());
						}
				}
			}	
		} else if (op == PDFContentStreamOperatorType.BEGIN_IMAGE) {
			if (!contentVisible) {
				return;
			}
			// The inherited handleInlineImage yields the decoded inline image, which is drawn and
			// reported like an image XObject.
			PDFVisualImage image = handleInlineImage((PDFContentStreamContainer)context, null, true, this.imageDecoderContext);
			if ((image != null) && (image.getImageStream() != null)) {
				if (image.isImageMask()) {
					renderer.drawClippedObject(new ImagePaint(new ImagePattern(image, true)), (ExtendedGraphicsState)this.graphicsState.peek());
				} else {
					renderer.drawObject(new ImagePaint(new ImagePattern(image, false)), (ExtendedGraphicsState)this.graphicsState.peek());
				}
			} else {
				switch (this.errorHandling) {
					case THROW_EXCEPTION_FOR_ANY_ERRORS:
						 throw new PDFInvalidDataException(
							"Data for inline image could not be decoded");
					case THROW_EXCEPTION:
					case IGNORE_PAGE_CONTENT_ERRORS_AND_CONTINUE:
					case IGNORE_PAGE_CONTENT_ERRORS:
					case IGNORE_ALL_ERRORS_AND_CONTINUE:
					case IGNORE_ALL_ERRORS:
						PDFRenderingError err = new PDFRenderingError(this.pageIndex,
																	  PDFRenderingErrorType.MISSING_IMAGE_DATA,
																	  "Data for inline image could not be decoded");
						errors.add(err);
						if (this.errorHandling == PDFRenderingErrorHandling.IGNORE_ALL_ERRORS) {
							throw new PDFInvalidDataException(err.getMessage());
						}
				}					
			}
		} else if (op == PDFContentStreamOperatorType.BEGIN_TEXT) {
			// BT stores the incremented BT count in the state and resets Tm, Tlm and the draw
			// matrix to identity. Tlm starts as the very same object as Tm, while the draw matrix
			// is separate because glyphs advance it.
			ExtendedGraphicsState curr = (ExtendedGraphicsState)this.graphicsState.peek();
			this.btCount++;
			curr.setBTCount(this.btCount);
			curr.setTm(new PDFMatrix());
			curr.setTlm(curr.getTm());
			curr.setCurrentTextDrawMatrix(new PDFMatrix());	
		} else if (op == PDFContentStreamOperatorType.END_TEXT) {
			ExtendedGraphicsState curr = (ExtendedGraphicsState)this.graphicsState.peek();
			// Any text clip path held by the state is applied at ET with the non-zero rule and
			// then cleared, so it is applied once.
			if (curr.getCurrentTextClipPath() != null) {
				renderer.clipPath(curr.getCurrentTextClipPath(), curr, PDFFillMode.NON_ZERO_WINDING, true);
				curr.setCurrentTextClipPath(null);
			}
		} else if (op == PDFContentStreamOperatorType.SET_TEXT_MATRIX) {
			// Tm sets Tm and Tlm to the same new matrix and gives the draw matrix its own copy, so
			// glyph advances never move the line matrix.
			PDFMatrix matrix = new PDFMatrix(doubleOperands[1], doubleOperands[2], doubleOperands[3],
											 doubleOperands[4], doubleOperands[5], doubleOperands[6]);
			ExtendedGraphicsState curr = (ExtendedGraphicsState)this.graphicsState.peek();
			curr.setTm(matrix);
			curr.setTlm(matrix);
			curr.setCurrentTextDrawMatrix(new PDFMatrix(matrix));
		} else if (op == PDFContentStreamOperatorType.SET_TEXT_RENDERING) {
			this.graphicsState.peek().setTextRenderingMode(
							PDFTextRenderingMode.fromValue((int)doubleOperands[1]));
		} else if (op == PDFContentStreamOperatorType.SET_TEXT_HORIZONTAL_SCALING) {
			// Tz is a percentage: 50 is stored as 0.5, which scales glyph widths and horizontal
			// advances.
			this.graphicsState.peek().setHorizontalScaling(doubleOperands[1] / 100.0);
		} else if (op == PDFContentStreamOperatorType.SET_TEXT_RISE) {
			this.graphicsState.peek().setTextRise(doubleOperands[1]);
		} else if (op == PDFContentStreamOperatorType.SET_CHARACTER_SPACING) {
			this.graphicsState.peek().setCharacterSpacing(doubleOperands[1]);
		} else if (op == PDFContentStreamOperatorType.SET_WORD_SPACING) {
			this.graphicsState.peek().setWordSpacing(doubleOperands[1]);
		} else if (op == PDFContentStreamOperatorType.SET_TEXT_LEADING) {
			this.graphicsState.peek().setTextLeading(doubleOperands[1]);
		} else if (op == PDFContentStreamOperatorType.MOVE_TEXT_POSITION) {
			ExtendedGraphicsState curr = (ExtendedGraphicsState)this.graphicsState.peek();
			// Td moves the line matrix, then Tm and the draw matrix restart from new matrices
			// built from it.
			curr.getTlm().translate(doubleOperands[1], doubleOperands[2]);
			curr.setTm(new PDFMatrix(curr.getTlm()));
			curr.setCurrentTextDrawMatrix(new PDFMatrix(curr.getTlm()));
		} else if (op == PDFContentStreamOperatorType.MOVE_TEXT_POSITION_SET_LEADING) {
			ExtendedGraphicsState curr = (ExtendedGraphicsState)this.graphicsState.peek();
			// TD also sets the leading to the negated ty: TD 0 -14 sets leading 14, so a later T*
			// moves down by 14.
			curr.setTextLeading(-doubleOperands[2]);
			curr.getTlm().translate(doubleOperands[1], doubleOperands[2]);
			curr.setTm(new PDFMatrix(curr.getTlm()));
			curr.setCurrentTextDrawMatrix(new PDFMatrix(curr.getTlm()));
		} else if (op == PDFContentStreamOperatorType.MOVE_START_NEXT_TEXT_LINE) {
			ExtendedGraphicsState curr = (ExtendedGraphicsState)this.graphicsState.peek();
			// T* moves the line matrix down by the leading; a positive leading moves downward in
			// text space.
			curr.getTlm().translate(0, -curr.getTextLeading()); 
			curr.setTm(new PDFMatrix(curr.getTlm()));
			curr.setCurrentTextDrawMatrix(new PDFMatrix(curr.getTlm()));
		} else if (op == PDFContentStreamOperatorType.SET_TEXT_FONT_AND_SIZE) {
			PDFCosName fontName = asName(objects.get(0));
			double size = doubleOperands[1];
			ExtendedGraphicsState curr = (ExtendedGraphicsState)this.graphicsState.peek();
			// The font is looked up before the size is stored, so if loadFont throws under a
			// strict error mode the size is left unchanged.
			curr.setFont(this.loadFont(curr, fontName));
			curr.setFontSize(size);				
		} else if (op == PDFContentStreamOperatorType.SHOW_TEXT ||
				   op == PDFContentStreamOperatorType.SHOW_TEXT_2) {
			// Tj and its alternate form share showTextOperand, which accepts a string or a
			// TJ-style array.
			this.showTextOperand(objects.get(0));
		} else if (op == PDFContentStreamOperatorType.SHOW_TEXT_3) {
			// ' does what T* does and then shows its string.
			ExtendedGraphicsState curr = (ExtendedGraphicsState)this.graphicsState.peek();
			curr.getTlm().translate(0, -curr.getTextLeading()); 
			curr.setTm(new PDFMatrix(curr.getTlm()));
			curr.setCurrentTextDrawMatrix(new PDFMatrix(curr.getTlm()));
			this.showTextOperand(objects.get(0));
		} else if (op == PDFContentStreamOperatorType.SHOW_TEXT_4) {
			// " sets word spacing from its first operand and character spacing from its second,
			// moves to the next line, then shows the string.
			ExtendedGraphicsState curr = (ExtendedGraphicsState)this.graphicsState.peek();
			curr.setWordSpacing(doubleOperands[1]);
			curr.setCharacterSpacing(doubleOperands[2]);
			curr.getTlm().translate(0, -curr.getTextLeading()); 			
			curr.setTm(new PDFMatrix(curr.getTlm()));
			curr.setCurrentTextDrawMatrix(new PDFMatrix(curr.getTlm()));
			this.showTextOperand(objects.get(0));
		}
	}
	
	/**
	 * End-of-stream hook; nothing is done here.
	 */
	@Override
	public void handleEndParsing() {
	}
	
	/**
	 * Copies each recognised ExtGState entry into the state, using the current value as the
	 * default so absent keys change nothing; an unknown resource name leaves the state untouched.
	 */
	private void applyExtGState(PDFCosName name, PDFGraphicsState state) {
		// Load ExtGState from resources.
		PDFCosDictionary extGraphicsState = ((PDFContentStreamContainer)context).getGraphicsStateResource(name);
		if (extGraphicsState != null) {
			// Gs - line properties
			state.setLineWidth(extGraphicsState.getAsNumber(PDFCosNames.LW, state.getLineWidth()));
			state.setLineJoin(PDFLineJoin.fromValue((int)extGraphicsState.getAsNumber(PDFCosNames.LJ, 
															   state.getLineJoin().getValue())));
			state.setLineCap(PDFLineCap.fromValue((int)extGraphicsState.getAsNumber(PDFCosNames.LC, 
															   state.getLineCap().getValue())));
			state.setMiterLimit(extGraphicsState.getAsNumber(PDFCosNames.ML, state.getMiterLimit()));
			// Gs - transparency
			state.setFillAlpha(extGraphicsState.getAsNumber(PDFCosNames.ca, state.getFillAlpha()));
			state.setStrokeAlpha(extGraphicsState.getAsNumber(PDFCosNames.CA, state.getStrokeAlpha()));
			// SMask: a dictionary installs a new soft mask, the name /None removes it, and any
			// other value keeps the current mask; the renderer is told in every case.
			PDFCosDictionary dict = extGraphicsState.getAsCosDictionary(PDFCosNames.SMask, null);
			if (dict != null) {
				((ExtendedGraphicsState)state).setSoftMask(SoftMaskData.create(dict, this.depth));
			} else {
				final PDFCosName maskName = extGraphicsState.getAsCosName(PDFCosNames.SMask, null);
				if (maskName != null && maskName.getValue().equals("/None")) {
					((ExtendedGraphicsState)state).setSoftMask(null);
				}
			}
			this.renderer.applySoftMask((ExtendedGraphicsState)state);
			// BM is read as a string with /Normal as the default, and /Compatible is mapped to
			// /Normal. If parsing throws, the blend mode stays as it was and prepareState is
			// skipped; any exception is dropped.
			try	{
				String bm = extGraphicsState.getAsString(PDFCosNames.BM, "/Normal");
				if (bm.equals("/Compatible")) {
					bm = "/Normal";
				}
				state.setBlendMode(PDFBlendMode.fromString(bm));
				this.renderer.prepareState((ExtendedGraphicsState)state);
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Resolves a stroke colour space from the cache first, then the device names and /Pattern,
	 * then the container's ColorSpace resources. Whatever the source, the stroke colour is then
	 * reset to that space's default and the result is cached under the name.
	 */
	private void setStrokeColorSpaceByName(PDFCosName colorSpaceName) {
		PDFGraphicsState curr = this.graphicsState.peek();
		if (this.colorSpaces.containsKey(colorSpaceName.getValue())) {
			curr.setStrokeColorSpace(this.colorSpaces.get(colorSpaceName.getValue()));
		} else if (colorSpaceName.getValue().equals("/DeviceRGB")) {
			curr.setStrokeColorSpace(new PDFRgbColorSpace());
		} else if (colorSpaceName.getValue().equals("/DeviceCMYK")) {
			curr.setStrokeColorSpace(new PDFCmykColorSpace());
		} else if (colorSpaceName.getValue().equals("/DeviceGray")) {
			curr.setStrokeColorSpace(new PDFGrayColorSpace());
		} else if (colorSpaceName.getValue().equals("/Pattern")) {
			curr.setStrokeColorSpace(new PDFPatternColorSpace((PDFPattern)null));
		} else {
			curr.setStrokeColorSpace(PDFColorSpace.createFromCosColorSpace(
					 ((PDFContentStreamContainer)context).getColorSpaceResource(colorSpaceName), this.depth));
		}
		
		// Default colours are black in each family: RGB [0,0,0], CMYK [0,0,0,1], gray [0]; CalRGB
		// and CalGray take the device IDs. Indexed spaces are initialised, ICC spaces take the
		// default of their alternate space, and other types keep the previous colour.
		if (curr.getStrokeColorSpace() != null) {
			switch (curr.getStrokeColorSpace().getType()) {
				case RGB:
				case CALRGB:
					curr.setStrokeColorSpaceID("/DeviceRGB");
					curr.setStrokeColor(new double[3]);
					break;
				case CMYK:
					curr.setStrokeColorSpaceID("/DeviceCMYK");
					curr.setStrokeColor(new double[] {0, 0, 0, 1});
					break;
				case GRAY:
				case CALGRAY:
					curr.setStrokeColorSpaceID("/DeviceGray");
					curr.setStrokeColor(new double[1]);
					break;
				case INDEXED:
					((PDFIndexedColorSpace)curr.getStrokeColorSpace()).init();
					break;
				case ICCBASED:	
					PDFIccColorSpace csIcc = (PDFIccColorSpace)curr.getStrokeColorSpace();
					if (csIcc.getAlternateColorSpace().getType() == PDFColorSpaceType.RGB) {
						curr.setStrokeColor(new double[3]);
					} else if (csIcc.getAlternateColorSpace().getType() == PDFColorSpaceType.CMYK) {
						curr.setStrokeColor(new double[] {0, 0, 0, 1});
					} else if (csIcc.getAlternateColorSpace().getType() == PDFColorSpaceType.GRAY) {
						curr.setStrokeColor(new double[1]);
					}								
					break;
				default:
					break;
			}
		}
		
		// The same object then serves stroke and fill alike, since setFillColorSpaceByName reads
		// this map too.
		this.colorSpaces.put(colorSpaceName.getValue(), curr.getStrokeColorSpace());
		
	}
	
	/**
	 * Fill counterpart of setStrokeColorSpaceByName with the same lookup order, apart from
	 * /Pattern being tested before the device names, which changes nothing since the names differ.
	 */
	private void setFillColorSpaceByName(PDFCosName colorSpaceName) {
		PDFGraphicsState curr = this.graphicsState.peek();
		if (this.colorSpaces.containsKey(colorSpaceName.getValue())) {
			curr.setFillColorSpace(this.colorSpaces.get(colorSpaceName.getValue()));
		} else if (colorSpaceName.getValue().equals("/Pattern")) {
			curr.setFillColorSpace(new PDFPatternColorSpace((PDFPattern)null));
		} else if (colorSpaceName.getValue().equals("/DeviceRGB")) {
			curr.setFillColorSpace(new PDFRgbColorSpace());
		} else if (colorSpaceName.getValue().equals("/DeviceCMYK")) {
			curr.setFillColorSpace(new PDFCmykColorSpace());
		} else if (colorSpaceName.getValue().equals("/DeviceGray")) {
			curr.setFillColorSpace(new PDFGrayColorSpace());
		} else {
			curr.setFillColorSpace(PDFColorSpace.createFromCosColorSpace(
					((PDFContentStreamContainer)context).getColorSpaceResource(colorSpaceName), this.depth));
		}
		
		if (curr.getFillColorSpace() != null) {
			switch (curr.getFillColorSpace().getType()) {
				case RGB:
				case CALRGB:
					curr.setFillColorSpaceID("/DeviceRGB");
					curr.setFillColor(new double[3]);
					break;
				case CMYK:
					curr.setFillColorSpaceID("/DeviceCMYK");
					curr.setFillColor(new double[] {0, 0, 0, 1});
					break;
				case GRAY:
				case CALGRAY:
					curr.setFillColorSpaceID("/DeviceGray");
					curr.setFillColor(new double[1]);
					break;
				case INDEXED:
					((PDFIndexedColorSpace)curr.getFillColorSpace()).init();
					break;
				case ICCBASED:	
					PDFIccColorSpace csIcc = (PDFIccColorSpace)curr.getFillColorSpace();
					if (csIcc.getAlternateColorSpace().getType() == PDFColorSpaceType.RGB) {
						curr.setFillColor(new double[3]);
					} else if (csIcc.getAlternateColorSpace().getType() == PDFColorSpaceType.CMYK) {
						curr.setFillColor(new double[] {0, 0, 0, 1});
					} else if (csIcc.getAlternateColorSpace().getType() == PDFColorSpaceType.GRAY) {
						curr.setFillColor(new double[1]);
					}								
					break;
				default:
					break;
			}
		}
		
		this.colorSpaces.put(colorSpaceName.getValue(), curr.getFillColorSpace());		
	}
	
	/**
	 * Used by sh; an unknown shading name gives a null dictionary and so a null Shading.
	 */
	private Shading loadShading(PDFGraphicsState state, PDFCosName name) {
		// Load shading from resources.
		PDFCosDictionary dict = ((PDFContentStreamContainer)context).getShadingResource(name);
		return this.buildShading(state, dict);
	}
	
	/**
	 * Builds a Shading from a shading pattern dictionary (one with PatternType) or from a plain
	 * shading dictionary. Returns null when the dictionary, its /Shading entry or Shading.create
	 * yields nothing.
	 */
	private Shading buildShading(PDFGraphicsState state, PDFCosDictionary dict) {
		Shading shading = null;	
		PDFMatrix matrix = null;
		if (dict != null) {
			if (dict.get(PDFCosNames.PatternType) != null) {
				// The pattern's /Matrix supplies its first six numbers; a pattern without /Shading
				// ends with a null result.
				PDFCosArray matrixArray = dict.getAsCosArray(PDFCosNames.Matrix, null);
				if (matrixArray != null) {
					double[] matrixElements = matrixArray.toDoubleArray();
					matrix = new PDFMatrix(matrixElements[0], matrixElements[1], matrixElements[2],
											        matrixElements[3], matrixElements[4], matrixElements[5]);
				}
				dict = dict.getAsCosDictionary(PDFCosNames.Shading, null);									
			}	
			if (dict != null) {
				shading = Shading.create(dict, this.depth);
			}
		}
		if (shading != null) {
			// With a pattern matrix, that matrix is both matrix and transform; otherwise the
			// matrix is identity and the transform a new PDFMatrix built from the current CTM.
			if (matrix != null) {
				shading.setMatrix(matrix);
				shading.setTransform(matrix);
			} else {
				shading.setMatrix(new PDFMatrix());
				shading.setTransform(new PDFMatrix(state.getCTM()));
			}				
		}
		return shading;		
	}
	
	/**
	 * Resolves a font resource name to a FontResource: the local cache by name first, then the
	 * shared map by original object number, then FontLoader. The font dictionary, real or
	 * placeholder, is also stored on the state, where showGlyph reads its BaseFont. A null result
	 * makes showTextOperand show nothing.
	 */
	private FontResource loadFont(PDFGraphicsState state, PDFCosName name) throws PDFInvalidPageContentException {
		FontResource font = null;
		final String key = "F:" + name.getValue();
		// Get the font from resources
		long origObjNumber = 0;
		PDFCosDictionary fontDict = ((PDFContentStreamContainer)context).getFontResource(name);
		// Missing resource: THROW_EXCEPTION_FOR_ANY_ERRORS throws; other modes record
		// MISSING_OBJECT, IGNORE_ALL_ERRORS then throws, and the rest go on with the placeholder.
		if (fontDict == null) {
			String err = "Font " + name.getValue() + " cannot be found";
			switch (this.errorHandling) {
				case THROW_EXCEPTION_FOR_ANY_ERRORS:
					 throw new PDFInvalidPageContentException(err);
				case THROW_EXCEPTION:
				case IGNORE_PAGE_CONTENT_ERRORS_AND_CONTINUE:
				case IGNORE_PAGE_CONTENT_ERRORS:
				case IGNORE_ALL_ERRORS_AND_CONTINUE:
				case IGNORE_ALL_ERRORS:
					PDFRenderingError fontError = new PDFRenderingError(this.pageIndex,
																		PDFRenderingErrorType.MISSING_OBJECT,
																		err);
					this.errors.add(fontError);
					if (this.errorHandling == PDFRenderingErrorHandling.IGNORE_ALL_ERRORS) {
						throw new PDFInvalidPageContentException(err);										
					}
			}
			// Use a placeholder Helvetica font so the content stream can still be processed.
			fontDict = new PDFCosDictionaryContainer();
			fontDict.put(PDFCosNames.Type, PDFCosNames.Font);
			fontDict.put(PDFCosNames.Subtype, PDFCosNames.Type1);
			fontDict.put(PDFCosNames.Encoding, PDFCosNames.WinAnsiEncoding);
			fontDict.put(PDFCosNames.BaseFont, new PDFCosName("/Helvetica"));	
		} else {
			// Only container dictionaries carry an original object number; 0 means none and keeps
			// the font out of the shared map.
			PDFCosDictionaryContainer fontContainer = fontDict instanceof PDFCosDictionaryContainer ? (PDFCosDictionaryContainer)fontDict : null;
			if (fontContainer != null) {
				origObjNumber = fontContainer.getOriginalObjectNumber();
			}
		}
		state.setFontDictionary(fontDict);
		
		if (this.fontCache.containsKey(key)) {
			font = (FontResource)this.fontCache.get(key);
		} else {
			// A hit in the shared map is not added to the local cache, so each later Tf with this
			// name repeats this lookup.
			if ((origObjNumber != 0) && fontsByObjectNumber.containsKey(origObjNumber)) {
				font = (FontResource)fontsByObjectNumber.get(origObjNumber);
			} else {
				// Load the font
				PDFCosName subType = fontDict.getAsCosName(PDFCosNames.Subtype, null);
				PDFCosObject descendantFonts = fontDict.get(PDFCosNames.DescendantFonts);
				PDFCosObject charProcs = fontDict.get(PDFCosNames.CharProcs);
				// Subtype picks the loader: Type0 and Type3 have their own, while Type1, MMType1,
				// TrueType and any other subtype use the general one. Without Subtype, CharProcs
				// selects Type3 and DescendantFonts selects Type0.
				if (subType != null) {
					if (subType.getValue().equals("/Type0")) {
						font = FontLoader.loadType0Font(fontDict, this.fontSubstitution, cmapFactory);
					} else if (subType.getValue().equals("/Type1")) {
						font = FontLoader.loadFont(fontDict, this.fontSubstitution);
					} else if (subType.getValue().equals("/MMType1")) {
						font = FontLoader.loadFont(fontDict, this.fontSubstitution);
					} else if (subType.getValue().equals("/TrueType")) {
						font = FontLoader.loadFont(fontDict, this.fontSubstitution);
					} else if (subType.getValue().equals("/Type3")) {
						font = FontLoader.loadType3Font(fontDict);
					} else {
						font = FontLoader.loadFont(fontDict, this.fontSubstitution);
					}
				} else if (charProcs != null) {
					font = FontLoader.loadType3Font(fontDict);
				} else if (descendantFonts != null) {
					font = FontLoader.loadType0Font(fontDict, this.fontSubstitution, cmapFactory);
				} else {
					// No subtype: load it as a simple font
					font = FontLoader.loadFont(fontDict, this.fontSubstitution);
				}

				// Only successful loads are cached, so a font that loads as null is tried again at
				// each Tf naming it.
				if (font != null) {
					this.fontCache.put(key, font);
					if (origObjNumber != 0) {
						this.fontsByObjectNumber.put(origObjNumber, font);
					}
				}
			}
		}
		
		return font;
	}
	
	/**
	 * Shows one Tj or TJ operand: starts a fresh glyph run, places each glyph by advancing the
	 * draw matrix, then hands the whole run to the renderer.
	 */
	private void showTextOperand(PDFCosObject operand) {
		ExtendedGraphicsState curr = (ExtendedGraphicsState)this.graphicsState.peek();

		if (curr.getFont() == null) {
			// Without a current font no text is shown
			return;
		}
		
		// Each operator gets its own run list; showGlyph treats an empty list as the start of a
		// run.
		curr.setCurrentTextRun(new ArrayList<>());
		
		if (operand.getType() == PDFCosObjectType.ARRAY) {
			PDFCosArray arr = (PDFCosArray)operand;
			for (int i = 0; i < arr.length(); i++) {
				if (arr.get(i).getType() == PDFCosObjectType.STRING) {
					this.showStringGlyphs(curr, (PDFCosString)arr.get(i));
				} else if (arr.get(i).getType() == PDFCosObjectType.NUMBER) {
					// TJ numbers are thousandths of text space, subtracted from the position: -250
					// at font size 12 gives -(-250)*12*0.001 = +3, a move of 3 units before
					// horizontal scaling.
					this.advanceTextSpace(curr,
										  (-((PDFCosNumber)arr.get(i)).getValue() * curr.getFontSize() * 0.001));
				}
			}
		} else if (operand.getType() == PDFCosObjectType.STRING) {
			this.showStringGlyphs(curr, (PDFCosString)operand);
		}
		
		// Hidden text is not drawn, but it still moves the text position.
		if (contentVisible) {
			renderer.renderText(curr);
		}
		
	} 
	
	/**
	 * Decodes the string into codes with the font's encoding, shows a glyph for each non-negative
	 * CID, and adds word spacing only after a single-byte code 32, so a multi-byte code equal to
	 * 32 gets none.
	 */
	private void showStringGlyphs(ExtendedGraphicsState state, PDFCosString str) {
		// Show the glyphs in the string
		byte[] fontData = str.getBinaryValue();
		int charCode;
		int cid;		
		int[] bytes = new int[] {0};
		// decodeCodepoint reports the bytes it consumed through bytes[0], which is the loop step,
		// so two-byte codes advance two bytes at a time.
		for (int j = 0; j < fontData.length; j+=bytes[0]) {
			charCode = state.getFont().getEncoding().decodeCodepoint(fontData, j, bytes);
			cid = state.getFont().getEncoding().getCID(charCode);
			// A negative CID draws nothing and makes no advance, apart from word spacing for a
			// single-byte space.
			if (cid >= 0) {
				showGlyph(state, cid);
			}
			if (charCode == ' ' && bytes[0] == 1) {
				this.advanceTextSpace(state, state.getWordSpacing());
			}
		}		
	}
	
	/**
	 * Moves the draw matrix by n text-space units along the writing direction: x scaled by
	 * horizontal scaling for horizontal fonts, y unscaled for vertical ones. Example: n = 3 with
	 * scaling 0.5 moves x by 1.5.
	 */
	@SuppressWarnings("fallthrough")
	private void advanceTextSpace(ExtendedGraphicsState state, double n) {
		switch (state.getFont().isHorizontal() ? 0 : 1) {
			case 1:
				state.getCurrentTextDrawMatrix().translate(0, n);
				break;
			default:
				state.getCurrentTextDrawMatrix().translate(n * state.getHorizontalScaling(), 0);
		}
	}
	
	/**
	 * Adds one glyph to the current run and advances the draw matrix; charCode receives the CID
	 * from showStringGlyphs. The position comes from Trm, the draw matrix combined with [size*Th 0
	 * 0 size 0 rise]; the first glyph of a run also stores Trm on the state with its translation
	 * zeroed, as the run's shared scale and rotation.
	 */
	private void showGlyph(ExtendedGraphicsState extState, int charCode) {
		PDFMatrix mat = new PDFMatrix(extState.getFontSize() * extState.getHorizontalScaling(),
									  0, 0, extState.getFontSize(), 0, extState.getTextRise());
		int glyphIndex = extState.getFont().getGlyphIndex(charCode);	
		PDFMatrix origTextDrawMatrix = null;
		// Vertical fonts: the glyph is placed relative to its vertical origin (metrics entries 3
		// and 4, in thousandths), and the unshifted matrix is kept to advance from. Example:
		// origin x 500 at size 10 shifts x by -5.
		if (!extState.getFont().isHorizontal()) {
			// Vertical writing: keep the draw matrix and move to the glyph's vertical origin
			origTextDrawMatrix = new PDFMatrix(extState.getCurrentTextDrawMatrix());
			extState.getFont().getVerticalMetrics(charCode, this.fontMetrics);
			double originX = (this.fontMetrics[3] * 0.001) * extState.getFontSize();
			double originY = (this.fontMetrics[4] * 0.001) * extState.getFontSize();
			extState.getCurrentTextDrawMatrix().translate(-originX, -originY);
		}

		// Draw the glyph
		PDFMatrix trm = new PDFMatrix(extState.getCurrentTextDrawMatrix());
		trm.multiply(mat);
		if (extState.getCurrentTextRun().isEmpty()) {
			extState.setTrm(new PDFMatrix(trm));
			extState.getTrm().setTX(0);
			extState.getTrm().setTY(0);
		}	
		TextGlyph glyphData = new TextGlyph();
		glyphData.setGlyphIndex(glyphIndex);
		glyphData.setX(trm.getTX());
		glyphData.setY(trm.getTY());
		extState.getCurrentTextRun().add(glyphData); 
		
		// Entry 2 is the glyph width in thousandths of text space.
		extState.getFont().getMetrics(charCode, this.fontMetrics);
		double width = this.fontMetrics[2];
		// No glyph outline is created for Type3 fonts, nor for code 32 with glyph index 0 under
		// WinAnsiEncoding; such entries still hold a position and take their advance. A /Symbol
		// base font passes width 0 to createGlyph, while the advance below still uses the real
		// width.
		if (extState.getFont().getFontProgram().getGlyphProvider().getFontType() != FontType.TYPE3 &&
			!((charCode == ' ') && (glyphIndex == 0) &&
			  extState.getFont().getEncoding().getName().equals("/WinAnsiEncoding"))) {
			if (extState.getFontDictionary().getAsString(PDFCosNames.BaseFont, "").equals("/Symbol")) {
				width = 0;
			}
			glyphData.setGlyph(extState.getFont().getFontProgram().getGlyphProvider()
					.createGlyph(glyphIndex, extState.getFont(), width));
		}
		
		// Advance in text space
		if (extState.getFont().isHorizontal()) {
			// Horizontal advance = (width/1000*size + Tc) * Th: width 500, size 12, Tc 1 and Th 1
			// give 7.
			double wi = ((this.fontMetrics[2] * 0.001) * extState.getFontSize()) + extState.getCharacterSpacing();
			wi *= extState.getHorizontalScaling();
			extState.getCurrentTextDrawMatrix().translate(wi, 0);
		} else {
			// Vertical advance restarts from the matrix saved before the origin shift and moves y
			// by width/1000*size + Tc, using entry 2 of the vertical metrics and no horizontal
			// scaling.
			extState.getFont().getVerticalMetrics(charCode, this.fontMetrics);
			double wi = (this.fontMetrics[2] * 0.001) * extState.getFontSize() + extState.getCharacterSpacing();
			extState.setCurrentTextDrawMatrix(origTextDrawMatrix);
			extState.getCurrentTextDrawMatrix().translate(0, wi);
		}				
	}
	
	/**
	 * Decides whether an /OCG or /OCMD dictionary is visible for the target; with no
	 * optional-content properties, or for any other /Type, the content counts as visible.
	 */
	public boolean isContentVisible(PDFCosDictionary ocg, PDFLayerRenderTarget target) {
		boolean visible = true;
		if (this.ocProperties != null) {
			String type = ocg.getAsString(PDFCosNames.Type, "");
			if (type.equals("/OCG")) {
				visible = isOcgVisible(ocg, target);
			} else if (type.equals("/OCMD")) {				
				// Optional content membership dictionary: combine the visibility of its /OCGs
				// according to the /P policy.
				PDFCosArray groups = ocg.getAsCosArray(PDFCosNames.OCGs, null);
				// /OCGs may be a single dictionary, which is wrapped in an array so both forms
				// share the policy code.
				if (groups == null) {
					PDFCosDictionary dict = ocg.getAsCosDictionary(PDFCosNames.OCGs, null);
					if (dict != null) {
						groups = new PDFCosArray();
						groups.add(dict);
					}
				}
				if (groups != null) {
					boolean[] visibilityStates = new boolean[groups.length()];
					for (int i = 0; i < groups.length(); i++) {
						visibilityStates[i] = this.isOcgVisible(groups.getAsCosDictionary(i, null), target);
					}
					// /P policy, default /AnyOn. With groups [on, off]: AllOn false, AnyOn true,
					// AllOff false, AnyOff true. With no groups: AllOn true, AnyOn false, AllOff
					// true, AnyOff false; an unrecognised policy leaves true.
					switch (ocg.getAsString(PDFCosNames.P, "/AnyOn")) {
						case "/AllOn":
							visible = true;
							for (int i = 0; i < visibilityStates.length; i++) {
								visible &= visibilityStates[i];
							}
							break;
						case "/AnyOn":
							visible = false;
							for (int i = 0; i < visibilityStates.length; i++) {
								visible |= visibilityStates[i];
							}
							break;
						case "/AllOff":
							visible = false;
							for (int i = 0; i < visibilityStates.length; i++) {
								visible |= visibilityStates[i];
							}
							visible = !visible;
							break;
						case "/AnyOff":
							visible = true;
							for (int i = 0; i < visibilityStates.length; i++) {
								visible &= visibilityStates[i];
							}
							visible = !visible;
							break;
					}
				}
			}
		}
		return visible;
	}
	
	/**
	 * A group starts visible only when its view state under the PDFCustomCosNames key is /ON;
	 * Usage entries then override it, View/ViewState for every target and then Export/ExportState
	 * for EXPORT or Print/PrintState for PRINT. Example: ViewState /ON with Print/PrintState /OFF
	 * is hidden for PRINT and visible for other targets.
	 */
	private boolean isOcgVisible(PDFCosDictionary ocg, PDFLayerRenderTarget target) {
		// ALL_CONTENT shows every group; handleOperator skips all visibility checks for it in any
		// case.
		if (target == PDFLayerRenderTarget.ALL_CONTENT) {
			return true;
		}
		boolean isVisible = ocg.getAsString(PDFCustomCosNames.ViewState, "").equals("/ON"); 
		// Usage dictionary entries override the view state
		PDFCosDictionary usageDict = ocg.getAsCosDictionary(PDFCosNames.Usage, null);
		if (usageDict != null) {
			PDFCosDictionary subUsageDict = usageDict.getAsCosDictionary(PDFCosNames.View, null);
			if (subUsageDict != null) {
				String visibilityState = subUsageDict.getAsString(PDFCosNames.ViewState, "");
				if (visibilityState.equals("/ON")) {
					isVisible = true;
				} else if (visibilityState.equals("/OFF")) {
					isVisible = false;
				}
			}
			// The later override wins, so the export or print state beats the view state; values
			// other than /ON or /OFF keep the previous result.
			switch (target) {
				case EXPORT:
					subUsageDict = usageDict.getAsCosDictionary(PDFCosNames.Export, null);
					if (subUsageDict != null) {
						String exportState = subUsageDict.getAsString(PDFCosNames.ExportState, "");
						if (exportState.equals("/ON")) {
							isVisible = true;
						} else if (exportState.equals("/OFF")) {
							isVisible = false;
						}
					}
					break;
				case PRINT:
					subUsageDict = usageDict.getAsCosDictionary(PDFCosNames.Print, null);
					if (subUsageDict != null) {
						String printState = subUsageDict.getAsString(PDFCosNames.PrintState, "");
						if (printState.equals("/ON")) {
							isVisible = true;
						} else if (printState.equals("/OFF")) {	
							isVisible = false;
						}
					}
					break;
				default:
					break;
			}				
		}
		
		return isVisible;
	}
	
	/**
	 * Type-checked cast that gives null for any other object type; asArray below does the same for
	 * arrays.
	 */
	private PDFCosName asName(PDFCosObject obj) {
		return obj instanceof PDFCosName ? (PDFCosName)obj : null;
	}
	
	private PDFCosArray asArray(PDFCosObject obj) {
		return obj instanceof PDFCosArray ? (PDFCosArray)obj : null;
	}
}
