/*
 * Draws paths, clip regions, images and tiled patterns onto one PDFRenderingSurface. It keeps a
 * stack of group states, each holding clip bounds, clip masks and a blend mode, plus a current
 * transform built from a base matrix. Fills, clips and image draws reset one shared set of
 * rasterization structures, rasterize a shape into device space limited to the top state's bounds,
 * and pass the result to RasterCompositor. Clip paths are drawn into mask surfaces borrowed from a
 * MaskSurfacePool, and endGroup clears and returns them. drawTiledSurface copies pattern tiles
 * into a cache surface through a second RenderingContext, then composites that cache back onto
 * this surface.
 */
package com.evnotor.pdf4java.render.compositing;

import com.evnotor.pdf4java.content.images.PDFVisualImage;
import com.evnotor.pdf4java.core.io.internal.PDFImageStream;
import com.evnotor.pdf4java.graphics.PDFBlendMode;
import com.evnotor.pdf4java.graphics.PDFFillMode;
import com.evnotor.pdf4java.graphics.PDFMatrix;
import com.evnotor.pdf4java.render.contentstream.compositing.images.BicubicBlackWhiteImageDrawer;
import com.evnotor.pdf4java.render.contentstream.compositing.images.BicubicImageDrawer;
import com.evnotor.pdf4java.render.contentstream.compositing.images.BicubicIndexedImageDrawer;
import com.evnotor.pdf4java.render.contentstream.compositing.images.BicubicPaletteImageDrawer;
import com.evnotor.pdf4java.render.contentstream.compositing.images.BicubicTransparentImageDrawer;
import com.evnotor.pdf4java.render.contentstream.compositing.images.BilinearImageDrawer;
import com.evnotor.pdf4java.render.contentstream.compositing.images.BilinearIndexedImageDrawer;
import com.evnotor.pdf4java.render.contentstream.compositing.images.BilinearPaletteImageDrawer;
import com.evnotor.pdf4java.render.contentstream.compositing.images.BilinearTransparentImageDrawer;
import com.evnotor.pdf4java.render.contentstream.compositing.images.ImageDrawer;
import com.evnotor.pdf4java.render.contentstream.compositing.images.InverseMatrixFilter;
import com.evnotor.pdf4java.render.contentstream.compositing.images.NearestImageDrawer;
import com.evnotor.pdf4java.render.contentstream.compositing.images.NearestIndexedImageDrawer;
import com.evnotor.pdf4java.render.contentstream.compositing.images.NearestPaletteImageDrawer;
import com.evnotor.pdf4java.render.contentstream.compositing.images.NearestTransparentImageDrawer;
import com.evnotor.pdf4java.render.contentstream.compositing.images.ResamplingFilter;
import com.evnotor.pdf4java.render.contentstream.compositing.images.ResamplingKernel;
import com.evnotor.pdf4java.render.contentstream.compositing.raster.ClipHelper;
import com.evnotor.pdf4java.render.contentstream.compositing.raster.ColorState;
import com.evnotor.pdf4java.render.contentstream.compositing.raster.EdgeCollector;
import com.evnotor.pdf4java.render.contentstream.compositing.raster.LineBuffer;
import com.evnotor.pdf4java.render.contentstream.compositing.raster.PaintParameters;
import com.evnotor.pdf4java.render.contentstream.compositing.raster.PathBuilder;
import com.evnotor.pdf4java.render.contentstream.compositing.raster.PathFillState;
import com.evnotor.pdf4java.render.contentstream.compositing.raster.ScanlineRasterizer;
import com.evnotor.pdf4java.render.blend.BlendMode;
import com.evnotor.pdf4java.render.blend.ColorBurnBlendRenderer;
import com.evnotor.pdf4java.render.blend.ColorDodgeBlendRenderer;
import com.evnotor.pdf4java.render.blend.DarkenBlendRenderer;
import com.evnotor.pdf4java.render.blend.DifferenceBlendRenderer;
import com.evnotor.pdf4java.render.blend.ExclusionBlendRenderer;
import com.evnotor.pdf4java.render.blend.HardLightBlend;
import com.evnotor.pdf4java.render.blend.HueBlendRenderer;
import com.evnotor.pdf4java.render.blend.LightenBlendRenderer;
import com.evnotor.pdf4java.render.blend.MultiplyBlendRenderer;
import com.evnotor.pdf4java.render.blend.NormalBlendRenderer;
import com.evnotor.pdf4java.render.blend.OverlayBlendRenderer;
import com.evnotor.pdf4java.render.blend.ScreenBlendRenderer;
import com.evnotor.pdf4java.render.blend.SoftLight;
import com.evnotor.pdf4java.render.contentstream.ColorPattern;
import com.evnotor.pdf4java.render.contentstream.Path;
import com.evnotor.pdf4java.render.contentstream.StrokeStyle;
import com.evnotor.pdf4java.render.PDFRendererImageOptions;
import com.evnotor.pdf4java.render.PDFRendererImageScalingMode;
import com.evnotor.pdf4java.render.renderingsurfaces.MaskRenderingSurface;
import com.evnotor.pdf4java.render.renderingsurfaces.PDFRenderingSurface;
import com.evnotor.pdf4java.render.renderingsurfaces.PDFRenderingSurfaceBoundingBox;

import java.util.Stack;

/**
 * One instance resets and reuses its scratch structures, paint parameters and clip helper on every
 * drawing call, so calls on one instance must run one at a time.
 */
class RenderingContext {
	/**
	 * Every pixel written by this context goes through the renderer that this surface returns for
	 * rendererId.
	 */
	private PDFRenderingSurface surface;
	/**
	 * Passed to setupSurfaceRenderer, and again to the nested context that drawTiledSurface builds
	 * for its pattern cache.
	 */
	private int componentCount;

	private int rendererId;
	private Object clientData;
	/**
	 * Always baseMatrix combined with the matrix given to the most recent concatenateMatrix call;
	 * every path and image method reads it.
	 */
	private PDFMatrix transformMatrix;
	private PDFMatrix baseMatrix;
	/**
	 * Starting matrix for the tile transform in drawTiledSurface, which combines it with the
	 * pattern's own matrix.
	 */
	private PDFMatrix patternMatrix;
	/**
	 * The bottom entry is pushed by the constructor, and endGroup never pops it because it only
	 * pops while more than one entry remains.
	 */
	private Stack<GroupState> stateStack;
	/**
	 * Indexed by PDFBlendMode.getValue() of the top state whenever a renderer's blend mode is set,
	 * so every mode value must fall below the array length.
	 */
	private BlendMode[] blendModeRenderers;

	/**
	 * Shared by all drawing calls; each call sets its own clipHelper, and the isolated flag is put
	 * back to false after the calls that change it.
	 */
	private PaintParameters paintParameters;
	private RasterCompositor compositor;
	/**
	 * Mask surfaces made by clipPath come back here from endGroup, and clipPath asks this pool
	 * before it creates a new surface.
	 */
	private MaskSurfacePool maskPool;
	/**
	 * A single helper, set up again by each call that needs a clip mask, so its setup only lasts
	 * until the next drawing call.
	 */
	private ClipHelper clipHelper;

	/**
	 * The next six objects are linked: fillState writes into lineBuffer, edgeCollector reads
	 * pathBuilder, and rasterizer reads edgeCollector. For that reason every drawing method resets
	 * them together before it builds a new path.
	 */
	private LineBuffer lineBuffer;
	private PathBuilder pathBuilder;
	private EdgeCollector edgeCollector;
	private PathFillState fillState;
	private ScanlineRasterizer rasterizer;
	private ColorState colorState;

	/**
	 * The table array goes to RasterCompositor; drawTiledSurface later passes compositor.table on
	 * to the pattern cache context.
	 */
	public RenderingContext(PDFRenderingSurface surface, int rendererId,
			int componentCount, int[] table) {
		this.surface = surface;
		this.rendererId = rendererId;
		this.componentCount = componentCount;
		transformMatrix = new PDFMatrix();
		baseMatrix = new PDFMatrix();
		patternMatrix = new PDFMatrix();
		paintParameters = new PaintParameters();
		pathBuilder = new PathBuilder();
		edgeCollector = new EdgeCollector(pathBuilder);
		lineBuffer = new LineBuffer();
		colorState = new ColorState();
		fillState = new PathFillState(1.0, lineBuffer);
		rasterizer = new ScanlineRasterizer(edgeCollector);
		compositor = new RasterCompositor(table);
		clipHelper = new ClipHelper();
		maskPool = new MaskSurfacePool();
		stateStack = new Stack<GroupState>();
		// Runs before any getSurfaceRenderer call that this context makes.
		surface.setupSurfaceRenderer(componentCount);

		// the initial state is clipped to the whole surface
		ClipState clip = new ClipState();
		// The bottom state begins with its clip bounds equal to the whole surface and with no mask
		// surface.
		clip.surfaceBounds = new PDFRenderingSurfaceBoundingBox(surface.getBounds());
		clip.bounds = new PDFRenderingSurfaceBoundingBox(surface.getBounds());
		GroupState state = new GroupState();
		state.clip = clip;
		stateStack.push(state);

		// the renderers indexed by blend mode
		blendModeRenderers = new BlendMode[16];
		// Sixteen slots are filled, one per PDFBlendMode constant assigned below, each at the
		// index given by that constant's getValue().
		blendModeRenderers[PDFBlendMode.NORMAL.getValue()] = new NormalBlendRenderer();
		blendModeRenderers[PDFBlendMode.MULTIPLY.getValue()] = new MultiplyBlendRenderer();
		blendModeRenderers[PDFBlendMode.SCREEN.getValue()] = new ScreenBlendRenderer();
		blendModeRenderers[PDFBlendMode.OVERLAY.getValue()] = new OverlayBlendRenderer();
		blendModeRenderers[PDFBlendMode.DARKEN.getValue()] = new DarkenBlendRenderer();
		blendModeRenderers[PDFBlendMode.LIGHTEN.getValue()] = new LightenBlendRenderer();
		blendModeRenderers[PDFBlendMode.COLOR_DODGE.getValue()] = new ColorDodgeBlendRenderer();
		blendModeRenderers[PDFBlendMode.COLOR_BURN.getValue()] = new ColorBurnBlendRenderer();
		blendModeRenderers[PDFBlendMode.HARD_LIGHT.getValue()] = new HardLightBlend();
		blendModeRenderers[PDFBlendMode.SOFT_LIGHT.getValue()] = new SoftLight();
		blendModeRenderers[PDFBlendMode.DIFFERENCE.getValue()] = new DifferenceBlendRenderer();
		blendModeRenderers[PDFBlendMode.EXCLUSION.getValue()] = new ExclusionBlendRenderer();
		blendModeRenderers[PDFBlendMode.HUE.getValue()] = new HueBlendRenderer();
		// saturation, color and luminosity are drawn with the normal renderer
		blendModeRenderers[PDFBlendMode.SATURATION.getValue()] = new NormalBlendRenderer();
		blendModeRenderers[PDFBlendMode.COLOR.getValue()] = new NormalBlendRenderer();
		blendModeRenderers[PDFBlendMode.LUMINOSITY.getValue()] = new NormalBlendRenderer();
	}

	public Object getClientData() {
		return clientData;
	}

	public void setClientData(Object value) {
		clientData = value;
	}

	public PDFMatrix getBaseMatrix() {
		return baseMatrix;
	}

	public PDFRenderingSurface getSurface() {
		return surface;
	}

	/**
	 * Returns clip.mask of the top state; fills and image draws use this mask, while clipPath uses
	 * clip.maskSurface instead.
	 */
	public MaskRenderingSurface getCurrentMask() {
		return stateStack.peek().clip.mask;
	}

	/**
	 * Does not accumulate. Each call restarts from baseMatrix, so calling twice with a scale of 2
	 * yields baseMatrix combined with one scale of 2, not with a scale of 4.
	 */
	public void concatenateMatrix(PDFMatrix matrix) {
		transformMatrix.updateFrom(baseMatrix);
		transformMatrix.multiply(matrix);
	}

	/**
	 * The new base has no effect on transformMatrix until the next concatenateMatrix call.
	 */
	public void setBaseMatrix(PDFMatrix matrix) {
		baseMatrix = new PDFMatrix(matrix);
	}

	public void setPatternMatrix(PDFMatrix matrix) {
		patternMatrix = new PDFMatrix(matrix);
	}

	/**
	 * Writes the top clip bounds into the caller's box, computing X2 and Y2 as origin plus width
	 * and height. For example, bounds starting at (10,20) with size 30×40 give (10,20,40,60).
	 */
	public void getCurrentBounds(PDFRenderingSurfaceBoundingBox result) {
		GroupState state = stateStack.peek();
		result.setX1(state.clip.bounds.getX1());
		result.setY1(state.clip.bounds.getY1());
		result.setX2(result.getX1() + state.clip.bounds.getWidth());
		result.setY2(result.getY1() + state.clip.bounds.getHeight());
	}

	public void clearSurface(byte r, byte g, byte b, byte a) {
		surface.clear(r, g, b, a);
	}

	/**
	 * The pushed state is built from the current top state and tagged with groupInfo, so endGroup
	 * can later pop back to it by name.
	 */
	public void beginGroup(String groupInfo) {
		GroupState topState = new GroupState(stateStack.peek());
		topState.groupName = groupInfo;
		stateStack.push(topState);
	}

	public void setBlendMode(PDFBlendMode blendMode) {
		// Affects only the top state, so the mode reverts to the enclosing group's mode when this
		// group is popped.
		stateStack.peek().blendMode = blendMode;
	}

	public PDFBlendMode getBlendMode() {
		return stateStack.peek().blendMode;
	}

	public void endGroup(String groupInfo)
	{
		if (stateStack.size() > 1) {
			// With a name, states are popped until one with a matching groupName is popped, or
			// until only the bottom state is left. For example, [base, A, B, C] with "B" pops C
			// and then B, and an unknown name pops everything except base. With null, exactly one
			// state is popped. Only the last popped state's maskSurface is examined: it is zeroed
			// and returned to the pool unless the new top state holds the very same surface
			// instance.
			GroupState state;

			if (groupInfo != null) {
				// find the target group state
				state = stateStack.pop();
				while (!groupInfo.equals(state.groupName)
						&& stateStack.size() > 1)
					state = stateStack.pop();
			} else
				state = stateStack.pop();

			// recycle the group's surface
			if (state.clip.maskSurface != null
					&& (stateStack.size() == 1 || state.clip.maskSurface != stateStack
							.peek().clip.maskSurface)) {
				// clear the surface
				((PDFRenderingSurface) (state.clip.maskSurface)).clear((byte) 0, (byte) 0,
						(byte) 0, (byte) 0);

				// put the surface into the pool
				maskPool.release(state.clip.maskSurface);
			}
		}
	}

	/**
	 * Draws the path using the stroke style. The segments are built without the transform, and
	 * transformMatrix is passed to rasterizeWithStyle instead.
	 */
	public void fillPathWithColor(Path path, StrokeStyle pattern,
			boolean isolated, byte[] color) {
		// initialize the structures
		pathBuilder.reset();
		lineBuffer.reset();
		colorState.reset();
		rasterizer.reset();

		// set up the path filler
		double startSize = transformMatrix.getExpansion();
		// The fill state's scale is the matrix expansion, never below 1. For example, an expansion
		// of 0.5 becomes 1, while 3 stays 3.
		if (startSize < 1)
			startSize = 1;
		fillState.setScale(startSize);

		// build the path
		fillState.build(path.getSegments(), false, colorState);

		// rasterize the path
		GroupState state = stateStack.peek();
		// Rasterization is limited to the top state's clip bounds.
		rasterizer.setClipBounds(state.clip.bounds.getX1(), state.clip.bounds
				.getY1(), state.clip.bounds.getX2(), state.clip.bounds
				.getY2());
		// The isolated flag goes to the rasterizer here; this method never sets it on
		// paintParameters.
		rasterizer.rasterizeWithStyle(fillState, pattern, transformMatrix,
				1.0, false, isolated);

		// set the fill color
		int argb = ((color[3] & 0xff) << 24)
				+ ((color[0] & 0xff) << 16)
				+ ((color[1] & 0xff) << 8) + (color[2] & 0xff);

		// setup the paint parameters
		SurfaceRenderer renderer = surface.getSurfaceRenderer(rendererId);
		// The argb value built above packs color as A<<24 | R<<16 | G<<8 | B from the entries in
		// the order r, g, b, a. For example {0x10,0x20,0x30,0xFF} gives 0xFF102030, so color needs
		// at least four entries.
		paintParameters.setColor(renderer.createColor(argb));

		// setup the surface renderer
		renderer.setBlendMode(blendModeRenderers[state.blendMode.getValue()]);

		// update the clipping helper
		if (state.clip.mask != null) {
			// When the top state has a mask, the helper covers the clip bounds' origin and size.
			// Otherwise the field is set to null, so a helper left over from an earlier call is
			// not picked up.
			clipHelper.setup(state.clip.mask, state.clip.bounds
					.getX1(), state.clip.bounds.getY1(), state.clip.bounds.getWidth(),
					state.clip.bounds.getHeight());
			paintParameters.clipHelper = clipHelper;
		} else
			paintParameters.clipHelper = null;

		// draw the object
		compositor.render(rasterizer, paintParameters,
				renderer, false);
	}

	/**
	 * Fills with the given fill rule. Unlike fillPathWithColor, the segments are transformed while
	 * being built and the scale stays 1.0.
	 */
	public void fillPathWithRule(Path path, PDFFillMode fillRule,
			boolean isolated, byte[] color)
	{
		// initialize the structures
		pathBuilder.reset();
		lineBuffer.reset();
		colorState.reset();
		rasterizer.reset();

		// set up the path filler
		fillState.setScale(1.0);

		// build the path
		fillState.buildTransformed(path.getSegments(), transformMatrix, true,
				colorState);

		// rasterize the path
		GroupState state = stateStack.peek();
		rasterizer.setClipBounds(state.clip.bounds.getX1(), state.clip.bounds
				.getY1(), state.clip.bounds.getX2(), state.clip.bounds
				.getY2());
		rasterizer.rasterize(fillState, 0);
		// The fill rule is set after rasterize runs, in this order, before the compositor reads
		// the rasterizer.
		rasterizer.setFillMode(fillRule);

		NormalBlendRenderer normalBlend = (blendModeRenderers[0] instanceof NormalBlendRenderer) ? ((NormalBlendRenderer) (blendModeRenderers[0]))
				: null;

		// setup the paint parameters
		int argb = ((color[3] & 0xff) << 24)
				+ ((color[0] & 0xff) << 16)
				+ ((color[1] & 0xff) << 8) + (color[2] & 0xff);
		SurfaceRenderer renderer = surface.getSurfaceRenderer(rendererId);
		paintParameters.setColor(renderer.createColor(argb));
		// Isolation is carried by paintParameters here and is reset to false after rendering, so
		// later calls that never set it see false.
		paintParameters.setIsolated(isolated);

		// setup the surface renderer
		renderer.setBlendMode(blendModeRenderers[state.blendMode.getValue()]);

		// update the clipping helper
		if (state.clip.mask != null) {
			clipHelper.setup(state.clip.mask, state.clip.bounds
					.getX1(), state.clip.bounds.getY1(), state.clip.bounds.getWidth(),
					state.clip.bounds.getHeight());
			paintParameters.clipHelper = clipHelper;
		} else
			paintParameters.clipHelper = null;

		// draw the object
		compositor.render(rasterizer, paintParameters,
				renderer, false);

		// reset the paint parameters
		paintParameters.setIsolated(false);
	}

	/**
	 * Draws the path into a mask surface and makes it the top state's new clip. With a stroke
	 * style, the outline is built untransformed and stroked through transformMatrix. Otherwise the
	 * outline is built transformed and filled using fillRule.
	 */
	public void clipPath(Path path, StrokeStyle pattern,
			PDFFillMode fillRule, boolean isolated) {
		// initialize the structures
		pathBuilder.reset();
		lineBuffer.reset();
		colorState.reset();
		rasterizer.reset();

		// set up the path filler
		fillState.setScale(1.0);

		// build the path
		if (pattern != null)
			fillState.buildTransformed(path.getSegments(), new PDFMatrix(), false,
					colorState);
		else
			fillState.buildTransformed(path.getSegments(), transformMatrix, true,
					colorState);

		// rasterize the path
		GroupState state = stateStack.peek();
		// An unbounded, isolated clip widens the rasterizer bounds to ±999999, so the mask area
		// comes from the path's own extent. The bounds trimming further down is also skipped in
		// that case.
		if (state.clip.unbounded && isolated)
			rasterizer.setClipBounds(-999999.0, -999999.0, 999999.0, 999999.0);
		else
			rasterizer.setClipBounds(state.clip.bounds.getX1(), state.clip.bounds
					.getY1(), state.clip.bounds.getX2(), state.clip.bounds
					.getY2());

		if (pattern != null) {
			// use the horizontal scale of the transformation
			double dx = Math.abs(transformMatrix.getM11());
			// The stroke scale is |m11|, falling back to |m12| when m11 is nearly zero. For
			// example, a 90° rotation with scale 2 has m11 = 0 and m12 = ±2, which gives dx = 2.
			if (dx < 0.0001)
				dx = Math.abs(transformMatrix.getM12());

			rasterizer.rasterizeWithStyle(fillState, pattern, transformMatrix, dx,
					false, false);
		} else {
			rasterizer.rasterize(fillState, 0);
			rasterizer.setFillMode(fillRule);
		}

		// get the area of the rasterized path
		PDFRenderingSurfaceBoundingBox maskArea;
		// The extent's max is inclusive, hence +1. For example, minX 10 and maxX 19 give X1 = 10
		// and X2 = 20, a width of 10. An invalid extent leads to a default-constructed box.
		if (rasterizer.extent.isValid())
			maskArea = new PDFRenderingSurfaceBoundingBox(
					rasterizer.extent.minX, rasterizer.extent.minY,
					rasterizer.extent.maxX + 1,
					rasterizer.extent.maxY + 1);
		else
			maskArea = new PDFRenderingSurfaceBoundingBox();

		// clip the area to the current bounds
		if (state.clip.unbounded && isolated) {
			// no need to clip
		} else {
			// Only the far edges are capped to the current bounds here; X1 and Y1 are left as the
			// rasterizer reported them.
			if (maskArea.getX2() > state.clip.bounds.getX2())
				maskArea.setX2(state.clip.bounds.getX2());
			if (maskArea.getY2() > state.clip.bounds.getY2())
				maskArea.setY2(state.clip.bounds.getY2());
		}

		// draw the mask bitmap
		MaskRenderingSurface mask = null;
		// A mask is drawn only for a non-empty area. Otherwise mask stays null, and setClip still
		// receives that null along with the area and the isolated flag.
		if (maskArea.getX2() > maskArea.getX1()
				&& maskArea.getY2() > maskArea.getY1()) {
			// get a mask surface from the pool
			mask = maskPool.acquire(maskArea.getWidth(), maskArea.getHeight());
			// A pool miss creates a new compatible mask surface at the area's position. A pooled
			// surface instead has its mask bounds moved to the area.
			if (mask == null)
				mask = surface.createCompatibleMaskSurface(maskArea.getX1(),
						maskArea.getY1(), maskArea.getWidth(), maskArea
								.getHeight());
			else {
				// The pooled surface's box is edited in place so its bounds match the area being
				// drawn.
				PDFRenderingSurfaceBoundingBox bbox = mask.getMaskBounds();
				bbox.setX1(maskArea.getX1());
				bbox.setY1(maskArea.getY1());
				bbox.setX2(maskArea.getX2());
				bbox.setY2(maskArea.getY2());
			}

			// get the surface renderer of the mask
			SurfaceRenderer renderer = (mask.getMaskRenderer() instanceof SurfaceRenderer) ? ((SurfaceRenderer) (mask
					.getMaskRenderer()))
					: null;

			// update the clipping helper
			// The new clip is the path within the clip path so far; a soft mask is not part of it.
			if (state.clip.maskSurface != null
					&& (!state.clip.unbounded || !isolated)) {
				// The earlier clip surface limits this drawing, which intersects the new path with
				// the clip built so far. The same check leaves the helper null for an unbounded,
				// isolated clip.
				clipHelper.setup(
						state.clip.maskSurface,
						state.clip.bounds.getX1(), state.clip.bounds
								.getY1(), state.clip.bounds.getWidth(),
						state.clip.bounds.getHeight());
				paintParameters.clipHelper = clipHelper;
			} else
				paintParameters.clipHelper = null;

			// draw the object
			compositor.render(rasterizer, paintParameters,
					renderer, false);
		}

		// set the group mask
		state.clip.setClip(mask, maskArea, isolated);
	}

	/**
	 * Narrows the clip to a rectangle and never widens it. For example, bounds (0,0,100,100) with
	 * clipRect(50,50,100,100) gives (50,50,150,150), which intersects to (50,50,100,100).
	 */
	public void clipRect(int x, int y, int width, int height) {
		GroupState state = stateStack.peek();
		PDFRenderingSurfaceBoundingBox bbox = new PDFRenderingSurfaceBoundingBox(
				x, y, x + width, y + height);
		bbox = PDFRenderingSurfaceBoundingBox.intersect(bbox,
				state.clip.bounds);

		MaskRenderingSurface newClip = null;
		// The existing mask surface is cut down to the new box; with no mask surface, the clip
		// becomes the box alone.
		if (state.clip.maskSurface != null)
			newClip = state.clip.maskSurface.extract(bbox);

		// set the clip
		state.clip.setClip(newClip, bbox, false);
	}

	public void setClipMask(MaskRenderingSurface mask) {
		// Sets the top state's clip.mask, which fills, image draws and drawTiledSurface consult;
		// clipPath relies on clip.maskSurface instead.
		stateStack.peek().clip.setMask(mask);
	}

	/**
	 * drawImage must not be null. Each drawer receives transformMatrix, scaled by 1/width and
	 * 1/height of its own image and then inverted, wrapped in an InverseMatrixFilter.
	 */
	public void drawImageWithMasks(ImageDrawer drawImage,
			ImageDrawer drawMask, boolean shading) {
		// get image and mask transformation matrices
		PDFMatrix imgTrans, maskTrans;
		imgTrans = new PDFMatrix(transformMatrix);
		imgTrans.multiply(PDFMatrix.scaledMatrix(
				(double) 1 / drawImage.getImage().getWidth(),
				(double) 1 / drawImage.getImage().getHeight()));
		imgTrans.invert();
		drawImage.setFilter(new InverseMatrixFilter(imgTrans));
		if (drawMask != null) {
			// The mask gets its own matrix from its own pixel size, since it can have a different
			// resolution from the image; only the mask drawer is prepared here.
			maskTrans = new PDFMatrix(transformMatrix);
			maskTrans.multiply(PDFMatrix.scaledMatrix(
					(double) 1 / drawMask.getImage().getWidth(),
					(double) 1 / drawMask.getImage().getHeight()));
			maskTrans.invert();
			drawMask.setFilter(new InverseMatrixFilter(maskTrans));

			drawMask.prepare();
		}

		// initialize the structures
		pathBuilder.reset();
		lineBuffer.reset();
		colorState.reset();
		rasterizer.reset();

		// set up the path filler
		fillState.setScale(1.0);

		// create the image rectangle
		Path path = new Path();
		// The unit square, passed through transformMatrix, is the device area the image covers,
		// and that area is what gets rasterized and painted.
		path.moveTo(0, 0);
		path.lineTo(1, 0);
		path.lineTo(1, 1);
		path.lineTo(0, 1);
		path.closePath();

		// build the path
		fillState.buildTransformed(path.getSegments(), transformMatrix, false,
				colorState);

		// rasterize the path
		GroupState state = stateStack.peek();
		rasterizer.setClipBounds(state.clip.bounds.getX1(), state.clip.bounds
				.getY1(), state.clip.bounds.getX2(), state.clip.bounds
				.getY2());
		rasterizer.rasterize(fillState, 0);

		// get the surface renderer
		SurfaceRenderer renderer = surface.getSurfaceRenderer(rendererId);

		// setup the surface renderer
		renderer.setBlendMode(blendModeRenderers[state.blendMode.getValue()]);

		// update the clipping helper
		if (state.clip.mask != null) {
			// This uses the same clip mask setup as the fills, based on the top state's clip
			// bounds.
			clipHelper.setup(state.clip.mask, state.clip.bounds
					.getX1(), state.clip.bounds.getY1(), state.clip.bounds.getWidth(),
					state.clip.bounds.getHeight());
			paintParameters.clipHelper = clipHelper;
		} else
			paintParameters.clipHelper = null;

		// shortcut to solid when the device has one pixel
		if (surface.getWidth() == 1
				&& surface.getHeight() == 1
				&& drawImage instanceof BilinearImageDrawer) {
			// On a 1×1 surface with a BilinearImageDrawer, the RGB triples of the first strip are
			// averaged and written back into that strip, so every sample holds the mean. For
			// example, (0,0,0) and (255,255,255) average to 127 each, since integer division
			// truncates. The strip length must be a multiple of three.
			byte[] color = ((PDFImageStream) (Object) drawImage.getImage()
					.getImageStream()).getStrips()[0];
			int sumR = 0;
			int sumG = 0;
			int sumB = 0;
			int i;

			for (i = 0; i < color.length; i = i + 3) {
				sumR = sumR + (color[i] & 0xFF);
				sumG = sumG + (color[i + 1] & 0xFF);
				sumB = sumB + (color[i + 2] & 0xFF);
			}
			sumR = sumR / (color.length / 3);
			sumG = sumG / (color.length / 3);
			sumB = sumB / (color.length / 3);

			for (i = 0; i < color.length; i = i + 3) {
				color[i] = (byte) sumR;
				color[i + 1] = (byte) sumG;
				color[i + 2] = (byte) sumB;
			}
		}

		// draw the object
		paintParameters.setIsolated(shading);
		// The shading flag becomes the isolated flag for this one draw only; it is reset to false
		// right afterwards.
		compositor.renderImage(rasterizer, paintParameters,
				renderer, drawImage);

		// reset the paint parameters
		paintParameters.setIsolated(false);
	}

	/**
	 * Transforms (0,0), (1,0) and (1,1) and measures the two edges between them, rounding each to
	 * the nearest integer. For example, scaling 200 in x and 100 in y gives 200×100. Because
	 * Euclidean lengths are used, rotation does not change the result.
	 */
	private void computeImageSize(int[] size) {
		// transform the unit square through the transformation matrix
		double[] points = new double[6];
		transformMatrix.transformPoint(0, 0, points, 0);
		transformMatrix.transformPoint(1, 0, points, 2);
		transformMatrix.transformPoint(1, 1, points, 4);

		// compute the lengths of the first two edges
		double xa = points[0];
		double ya = points[1];
		double xb = points[2];
		double yb = points[3];
		double xc = points[4];
		double yc = points[5];
		double wa = Math.sqrt((xb - xa) * (xb - xa) + (yb - ya) * (yb - ya));
		double wb = Math.sqrt((xc - xb) * (xc - xb) + (yc - yb) * (yc - yb));
		size[0] = (int) (wa + 0.5);
		size[1] = (int) (wb + 0.5);
	}

	public void drawOpaqueImage(PDFVisualImage image, double paintOpacity,
			boolean shading, PDFRendererImageOptions options) {
		int[] imgSize = new int[2];
		computeImageSize(imgSize);

		// determine the scaling algorithm to use and create a drawer
		ImageDrawer drawer = null;
		PDFRendererImageScalingMode interpolation;
		// Downscaling is chosen only when both device dimensions are at most the image's pixel
		// dimensions. For example, a 400×300 image drawn at 200×100 downscales, while drawing it
		// at 500×100 upscales because the width grows.
		if (imgSize[0] <= image.getWidth()
				&& imgSize[1] <= image.getHeight()) {
			interpolation = options.getOpaqueImageDownscalingMode();
		} else {
			interpolation = options.getOpaqueImageUpscalingMode();
		}
		switch (interpolation) {
		case Bicubic:
			// Each bicubic draw builds a fresh filter and kernel; nothing is kept between calls.
			ResamplingFilter resamplingFilter = new ResamplingFilter();
			resamplingFilter.setKernel(new ResamplingKernel(), true);
			drawer = new BicubicImageDrawer(image, null, resamplingFilter,
					(byte) ((paintOpacity) * 255 + 0.5));
			break;
		case Bilinear:
			drawer = new BilinearImageDrawer(image, null,
					(byte) ((paintOpacity) * 255 + 0.5));
			break;
		case NearestNeighbour:
			drawer = new NearestImageDrawer(image, null,
					(byte) ((paintOpacity) * 255 + 0.5));
			break;
		default:
			break;
		}

		// Opaque images pass no mask drawer.
		drawImageWithMasks(drawer, null, shading);
	}

	/**
	 * Builds an optional mask drawer from the image's mask, then an image drawer, and passes both
	 * to drawImageWithMasks.
	 */
	public void drawTransparentImage(PDFVisualImage image,
			double paintOpacity, boolean shading,
			PDFRendererImageOptions options) {
		int[] imgSize = new int[2];
		computeImageSize(imgSize);

		// determine the scaling algorithm to use and create a drawer
		ImageDrawer drawer = null;
		ImageDrawer maskDrawer = null;

		// create a mask from the image stencil mask
		if (image.getMask() != null) {
			// get a drawer for the mask
			switch (image.getMask().getBitsPerComponent()) {
			// A 1-bit mask is drawn through a palette drawer with a fixed eight-entry lookup, with
			// opacity passed as an int from 0 to 255.
			case (1):
				byte[] lookup = new byte[8];
				lookup[0] = 0x00;
				lookup[1] = 0x00;
				lookup[2] = 0x00;
				lookup[3] = (byte) 0xFF;
				lookup[4] = (byte) 0xFF;
				lookup[5] = (byte) 0xFF;
				lookup[6] = (byte) 0xFF;
				lookup[7] = (byte) 0xFF;
				// The mask uses bicubic sampling when it is being shrunk against its own
				// dimensions or when it asks for interpolation; otherwise it uses nearest. Mask
				// bit depths other than 1 and 8 leave maskDrawer null.
				if ((imgSize[0] <= image.getMask().getWidth() && imgSize[1] <= image
						.getMask().getHeight())
						|| image.getMask().getInterpolate()) {
					ResamplingFilter resamplingFilter = new ResamplingFilter();
					resamplingFilter.setKernel(
							new ResamplingKernel(), true);
					maskDrawer = new BicubicPaletteImageDrawer(image
							.getMask(), null, resamplingFilter, lookup,
							(int) ((paintOpacity) * 255 + 0.5));
				} else {
					maskDrawer = new NearestPaletteImageDrawer(image
							.getMask(), null, lookup,
							(int) ((paintOpacity) * 255 + 0.5));
				}
				break;
			case (8):
				if ((imgSize[0] <= image.getMask().getWidth() && imgSize[1] <= image
						.getMask().getHeight())
						|| image.getMask().getInterpolate()) {
					ResamplingFilter resamplingFilter = new ResamplingFilter();
					resamplingFilter.setKernel(
							new ResamplingKernel(), true);
					maskDrawer = new BicubicIndexedImageDrawer(image.getMask(),
							null, resamplingFilter,
							(int) ((paintOpacity) * 255 + 0.5));
				} else {
					maskDrawer = new NearestIndexedImageDrawer(image.getMask(),
							null, (int) ((paintOpacity) * 255 + 0.5));
				}
				break;
			default:
				break;
			}
		}

		// The image's own scaling mode uses the transparent-image options, again comparing device
		// size with image size.
		switch (imgSize[0] <= image.getWidth()
				&& imgSize[1] <= image.getHeight() ? options
				.getTransparentImageDownscalingMode() : options
				.getTransparentImageUpscalingMode()) {
		case Bicubic:
			ResamplingFilter resamplingFilter = new ResamplingFilter();
			resamplingFilter.setKernel(new ResamplingKernel(), true);
			drawer = new BicubicTransparentImageDrawer(image, null,
					resamplingFilter, (byte) ((paintOpacity) * 255 + 0.5),
					maskDrawer);
			break;
		case Bilinear:
			drawer = new BilinearTransparentImageDrawer(image, null,
					(byte) ((paintOpacity) * 255 + 0.5), maskDrawer);
			break;
		case NearestNeighbour:
			// The nearest drawer is not given maskDrawer. The mask is still passed to
			// drawImageWithMasks below, which sets its filter and prepares it.
			drawer = new NearestTransparentImageDrawer(image, null,
					(byte) ((paintOpacity) * 255 + 0.5));
			break;
		default:
			break;
		}

		drawImageWithMasks(drawer, maskDrawer, shading);
	}

	public void drawIndexedImage(PDFVisualImage image, double paintOpacity,
			boolean shading, PDFRendererImageOptions options) {
		int[] imgSize = new int[2];
		computeImageSize(imgSize);

		// determine the scaling algorithm to use and create a drawer
		ImageDrawer drawer = null;
		PDFRendererImageScalingMode interpolation;
		if (imgSize[0] <= image.getWidth()
				&& imgSize[1] <= image.getHeight()) {
			// Indexed images use the indexed downscaling or upscaling mode, chosen by the same
			// size comparison.
			interpolation = options.getIndexedImageDownscalingMode();
		} else {
			interpolation = options.getIndexedImageUpscalingMode();
		}
		switch (interpolation) {
		case Bicubic:
			ResamplingFilter resamplingFilter = new ResamplingFilter();
			resamplingFilter.setKernel(new ResamplingKernel(), true);
			drawer = new BicubicIndexedImageDrawer(image, null,
					resamplingFilter, (byte) ((paintOpacity) * 255 + 0.5));
			break;
		case Bilinear:
			drawer = new BilinearIndexedImageDrawer(image, null,
					(byte) ((paintOpacity) * 255 + 0.5));
			break;
		case NearestNeighbour:
			drawer = new NearestIndexedImageDrawer(image, null,
					(byte) ((paintOpacity) * 255 + 0.5));
			break;
		default:
			break;
		}

		drawImageWithMasks(drawer, null, shading);
	}

	public void drawPaletteImage(PDFVisualImage image, byte[] palette,
			double paintOpacity, boolean shading,
			PDFRendererImageOptions options) {
		int[] imgSize = new int[2];
		computeImageSize(imgSize);

		// determine the scaling algorithm to use and create a drawer
		ImageDrawer drawer = null;
		PDFRendererImageScalingMode interpolation;
		if (imgSize[0] <= image.getWidth()
				&& imgSize[1] <= image.getHeight()) {
			// Palette images share the indexed-image scaling options. The palette goes to every
			// drawer; the bicubic and nearest drawers take opacity as an int, the bilinear one as
			// a byte.
			interpolation = options.getIndexedImageDownscalingMode();
		} else {
			interpolation = options.getIndexedImageUpscalingMode();
		}
		switch (interpolation) {
		case Bicubic:
			ResamplingFilter resamplingFilter = new ResamplingFilter();
			resamplingFilter.setKernel(new ResamplingKernel(), true);

			drawer = new BicubicPaletteImageDrawer(image, null, resamplingFilter,
					palette, (int) ((paintOpacity) * 255 + 0.5));
			break;
		case Bilinear:
			drawer = new BilinearPaletteImageDrawer(image, null, palette,
					(byte) ((paintOpacity) * 255 + 0.5));
			break;
		case NearestNeighbour:
			drawer = new NearestPaletteImageDrawer(image, null, palette,
					(int) ((paintOpacity) * 255 + 0.5));
			break;
		default:
			break;
		}

		drawImageWithMasks(drawer, null, shading);
	}

	public void drawBlackWhiteImage(PDFVisualImage image, byte[] colorComponents,
			double paintOpacity, boolean shading,
			PDFRendererImageOptions options) {
		int[] imgSize = new int[2];
		computeImageSize(imgSize);

		// determine the scaling algorithm to use and create a drawer
		ImageDrawer drawer = null;
		PDFRendererImageScalingMode interpolation;
		if (imgSize[0] <= image.getWidth()
				&& imgSize[1] <= image.getHeight()) {
			// Black-and-white images have their own options. Bilinear and nearest reuse the
			// palette drawers with colorComponents as the palette; only bicubic has a dedicated
			// drawer.
			interpolation = options.getBlackWhiteImageDownscalingMode();
		} else {
			interpolation = options.getBlackWhiteImageUpscalingMode();
		}
		switch (interpolation) {
		case Bicubic:
			ResamplingFilter resamplingFilter = new ResamplingFilter();
			resamplingFilter.setKernel(new ResamplingKernel(), true);
			drawer = new BicubicBlackWhiteImageDrawer(image, null, resamplingFilter,
					colorComponents, (int) ((paintOpacity) * 255 + 0.5));
			break;
		case Bilinear:
			drawer = new BilinearPaletteImageDrawer(image, null, colorComponents,
					(byte) ((paintOpacity) * 255 + 0.5));
			break;
		case NearestNeighbour:
			drawer = new NearestPaletteImageDrawer(image, null, colorComponents,
					(int) ((paintOpacity) * 255 + 0.5));
			break;
		default:
			break;
		}

		drawImageWithMasks(drawer, null, shading);
	}

	public void compositeSurface(PDFRenderingSurface srcSurface, int x, int y) {
		// Composites the whole source, starting at its bounds origin, to (x, y) with no mask and
		// an opacity argument of 0.
		compositeSurfaceRegion(srcSurface,
				srcSurface.getBounds().getX1(),
				srcSurface.getBounds().getY1(),
				srcSurface.getWidth(), srcSurface.getHeight(), x, y, null, 0);
	}

	/**
	 * Applies the top state's blend mode only. The state's clip bounds and masks are not applied
	 * here; the only mask handed to the renderer is the one passed in.
	 */
	public void compositeSurfaceRegion(PDFRenderingSurface srcSurface,
			int x, int y, int width, int height, int x2, int y2,
			MaskRenderingSurface mask, int opacity) {
		// get a surface renderer
		SurfaceRenderer renderer = surface.getSurfaceRenderer(rendererId);

		// get the current state
		GroupState state = stateStack.peek();

		// composite the region
		renderer.setBlendMode(blendModeRenderers[state.blendMode.getValue()]);
		renderer.composite(srcSurface, x, y, width, height, x2, y2, mask,
				opacity);
	}

	public void drawTiledSurface(ColorPattern pattern, double paintOpacity)
	{
		// get the current state
		GroupState state = stateStack.peek();

		// quit if we have an empty surface
		if (state.clip.bounds.getWidth() == 0
				|| state.clip.bounds.getHeight() == 0)
			return;
		// bbox is the top clip area. The cache surface below has bbox's size, and its (0,0) is
		// later composited at bbox's origin.
		PDFRenderingSurfaceBoundingBox bbox = state.clip.bounds;

		// get the pattern surface
		PDFRenderingSurface patternSurface = pattern.getSurface();

		// get the transform matrix
		PDFMatrix tileTransform = new PDFMatrix(
				patternMatrix);
		// The tile transform is patternMatrix combined with the pattern's own matrix; both the
		// tile sizes and the tile placement use it.
		tileTransform.multiply(pattern.getMatrix());

		// determine whether the pattern surface can be quickly 'flattened'
		boolean quickFlatten = pattern.getBounds()[0] == 0
				&& pattern.getBounds()[1] == 0
				&& pattern.getBounds()[2] == pattern.getXStep()
				&& pattern.getBounds()[3] == pattern.getYStep()
				&& (tileTransform.isScaled() || tileTransform.is90Rotated());

		// find the bounding box of the pattern tile in device space
		double[] flattenX = tileTransform.transformRectangle(pattern.getBounds()[0],
				pattern.getBounds()[1], pattern.getBounds()[2], pattern.getBounds()[3]);
		// The tile's device-space size is the width and height of its transformed bounds. The
		// integer copies are clamped to at least 1 because the quick path divides by them.
		double flattenWidth = flattenX[2] - flattenX[0];
		double flattenHeight = flattenX[3] - flattenX[1];
		int patternWidth = (int) flattenWidth;
		int patternHeight = (int) flattenHeight;
		if (patternWidth == 0)
			patternWidth = 1;
		if (patternHeight == 0)
			patternHeight = 1;

		// determine the range of pattern matrix indices needed to fill the
		// bounds area
		PDFMatrix inverseTransform = new PDFMatrix(tileTransform);
		// The inverse maps the clip box into pattern space, so tile indices can be found in step
		// units.
		inverseTransform.invert();
		double[] tileArea = inverseTransform.transformRectangle(bbox.getX1(), bbox.getY1(),
				bbox.getX2(), bbox.getY2());
		// The lower index subtracts the tile's far edge and the upper index subtracts its near
		// edge, so any tile that overlaps the area is counted. For example, with xStep 10, bounds
		// [0,0,10,10] and pattern-space x from 25 to 47, tileX1 = floor(15/10) = 1 and tileX2 =
		// ceil(47/10) = 5.
		int tileX1 = (int) Math.floor((tileArea[0] - pattern.getBounds()[2])
				/ pattern.getXStep());
		int tileX2 = (int) Math.ceil((tileArea[2] - pattern.getBounds()[0])
				/ pattern.getXStep());
		int tileY1 = (int) Math.floor((tileArea[1] - pattern.getBounds()[3])
				/ pattern.getYStep());
		int tileY2 = (int) Math.ceil((tileArea[3] - pattern.getBounds()[1])
				/ pattern.getYStep());

		// compensate for the bounds being partially within the repeat pattern
		// grid
		if (quickFlatten) {
			int bboxMatrixX1 = (int) (tileTransform.getTX() + 0.5);
			int bboxMatrixY1 = (int) (tileTransform.getTY() + 0.5);
			int i;

			// Java integer division truncates toward zero, so a box edge before the grid origin
			// needs one more step down. For example, x1 = -5, origin 0 and width 10 give -5/10 =
			// 0, which is corrected to -1. The checks for the far edges use <= instead.
			i = (bbox.getX1() - bboxMatrixX1) / patternWidth;
			if (bbox.getX1() < bboxMatrixX1)
				--i;
			if (i < tileX1)
				tileX1 = i;
			i = (bbox.getX2() - bboxMatrixX1) / patternWidth;
			if (bbox.getX2() <= bboxMatrixX1)
				--i;
			if (i > tileX2)
				tileX2 = i;

			i = (bbox.getY1() - bboxMatrixY1) / patternHeight;
			if (bbox.getY1() < bboxMatrixY1)
				--i;
			if (i < tileY1)
				tileY1 = i;
			i = (bbox.getY2() - bboxMatrixY1) / patternHeight;
			if (bbox.getY2() <= bboxMatrixY1)
				--i;
			if (i > tileY2)
				tileY2 = i;
		}

		// determine the offset needed to position the flattened pattern
		double patternOffsetX = flattenX[0] - tileTransform.getTX();
		// The offset is the distance from the matrix translation to the corner of the transformed
		// tile; the general path adds it to each tile's transformed origin.
		double patternOffsetY = flattenX[1] - tileTransform.getTY();

		// create the pattern cache surface
		PDFRenderingSurface patternCache = surface
				.createCompatibleSurface(0, 0, bbox.getWidth(), bbox
						.getHeight());

		// create a compositor for the pattern cache
		RenderingContext patternCompositor = new RenderingContext(
				patternCache, rendererId, componentCount, compositor.table);

		// A zero opaque color leaves the pattern surface unchanged.
		if (pattern.getOpaqueColor() != 0)
			patternSurface.setColorForOpaquePixels(pattern.getOpaqueColor());

		// make sure the first tile covers the left and top edges
		if ((int) (tileTransform.getTX() + tileX1 * flattenWidth + 0.5)
				- bbox.getX1() > 0)
			--tileX1;
		// This steps back one tile if the first tile would start after the box's leading edge. For
		// example, TX 3 with tileX1 0 and bbox x1 0 gives 3 > 0, so tileX1 becomes -1.
		if ((int) (tileTransform.getTY() + tileY1 * flattenHeight + 0.5)
				- bbox.getY1() > 0)
			--tileY1;

		// flatten the pattern surface
		MaskRenderingSurface _opaque = state.clip.mask;
		{
			// Quick path: tile i sits at round(TX + i × flattenWidth), relative to the cache.
			// Tiles entirely before or after the cache are skipped, and partly visible tiles are
			// cut down.
			if (quickFlatten) {
				// draw the pattern surface
				for (int i = tileX1; i <= tileX2; ++i) {
					// compute the x offset within the opaque surface
					int dx = (int) (tileTransform.getTX() + i
							* flattenWidth + 0.5)
							- bbox.getX1();
					if (dx + pattern.getSurface().getBounds().getWidth() < 0
							|| dx >= bbox.getWidth())
						continue;

					// compute the x starting pixel within the pattern and the x
					// range being drawn
					int sx, dx2;
					int w;
					// A negative offset skips that many source pixels. For example, dx = -4 with a
					// 10-pixel tile and a 100-pixel box gives sx = 4, dx2 = 0 and w = 6. The width
					// is also cut where the tile runs past the box's right edge.
					if (dx < 0) {
						sx = -dx;
						dx2 = 0;
						w = pattern.getSurface().getBounds().getWidth() + dx;
					} else {
						sx = 0;
						dx2 = dx;
						w = pattern.getSurface().getBounds().getWidth();
					}
					if (dx2 + w > bbox.getWidth())
						w = bbox.getWidth() - dx2;

					// flatten the pattern surface vertically
					for (int j = tileY1; j <= tileY2; ++j) {
						// compute the y offset within the opaque surface
						int dy = (int) (tileTransform.getTY() + j
								* flattenHeight + 0.5)
								- bbox.getY1();
						if (dy + pattern.getSurface().getBounds().getHeight() < 0
								|| dy >= bbox.getHeight())
							continue;

						// compute the y starting pixel within the pattern and
						// the y range being drawn
						int sy, dy2;
						int h;
						// Vertical cut, matching the horizontal one: sy = -dy, and h = height -
						// sy, which equals height + dy.
						if (dy < 0) {
							sy = -dy;
							dy2 = 0;
							h = pattern.getSurface().getBounds().getHeight() - sy;
						} else {
							sy = 0;
							dy2 = dy;
							h = pattern.getSurface().getBounds().getHeight();
						}
						if (dy2 + h > bbox.getHeight())
							h = bbox.getHeight() - dy2;

						// draw the pattern surface
						patternCompositor.compositeSurfaceRegion(patternSurface, sx, sy, w, h,
								dx2, dy2, null, 0);
					}
				}
			} else {
				// General path: each tile's origin (i × xStep, j × yStep) goes through the tile
				// transform plus the offset and is then rounded. Only that origin passes through
				// the matrix; the tile's pixels are copied as they are.
				double[] point = new double[2];

				// draw the pattern surface
				for (int i = tileX1; i <= tileX2; ++i) {
					for (int j = tileY1; j <= tileY2; ++j) {
						// compute the position of the unit square in the device
						// space
						point[0] = i * pattern.getXStep();
						point[1] = j * pattern.getYStep();
						tileTransform.transformPoint(point[0],
								point[1], point, 0);

						// compute the x offset within the opaque surface
						int dx = (int) (point[0] + patternOffsetX + 0.5)
								- bbox.getX1();
						// The skip tests and cuts here use the pattern surface's width and height,
						// where the quick path uses its bounds.
						if (dx + pattern.getSurface().getWidth() < 0
								|| dx >= bbox.getWidth())
							continue;

						// compute the y offset within the opaque surface
						int dy = (int) (point[1] + patternOffsetY + 0.5)
								- bbox.getY1();
						if (dy + pattern.getSurface().getHeight() < 0
								|| dy >= bbox.getHeight())
							continue;

						// compute the x starting pixel within the pattern and
						// the x range being drawn
						int sx, dx2;
						int w;
						if (dx < 0) {
							sx = -dx;
							dx2 = 0;
							w = pattern.getSurface().getWidth() + dx;
						} else {
							sx = 0;
							dx2 = dx;
							w = pattern.getSurface().getWidth();
						}
						if (dx2 + w > bbox.getWidth())
							w = bbox.getWidth() - dx2;

						// compute the y starting pixel within the pattern and
						// the y range being drawn
						int sy, dy2;
						int h;
						if (dy < 0) {
							sy = -dy;
							dy2 = 0;
							h = pattern.getSurface().getHeight() - sy;
						} else {
							sy = 0;
							dy2 = dy;
							h = pattern.getSurface().getHeight();
						}
						if (dy2 + h > bbox.getHeight())
							h = bbox.getHeight() - dy2;

						// draw the pattern surface
						patternCompositor.compositeSurfaceRegion(patternSurface, sx, sy, w, h,
								dx2, dy2, null, 0);
					}
				}
			}
		}

		// lessen the opacity of the surface if need be, on a copy so the clip mask keeps its values;
		// without a clip mask the opacity is handed to the compositor
		if (_opaque != null) {
			// The clip mask was captured before the loops. The copy covers its whole mask bounds,
			// and adjust scales it by the rounded opacity; for example, 0.5 gives 128.
			_opaque = _opaque.extract(_opaque.getMaskBounds());
			// The cache is then composited at bbox's origin. When a mask is used, the opacity
			// argument is 0 because the alpha is already folded into the mask copy.
			_opaque.adjust((int) (255 * paintOpacity + 0.5));
		}

		// composite the pattern surface
		compositeSurfaceRegion(patternCache, 0, 0, patternCache
				.getWidth(), patternCache.getHeight(), bbox.getX1(), bbox
				.getY1(), _opaque, _opaque != null ? 0 : (int) (255 * paintOpacity + 0.5));
	}
}
