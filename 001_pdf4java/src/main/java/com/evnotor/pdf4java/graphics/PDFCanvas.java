package com.evnotor.pdf4java.graphics;

import com.evnotor.pdf4java.PDFContentStreamContainer;
import com.evnotor.pdf4java.PDFPage;
import com.evnotor.pdf4java.annotations.PDFAnnotationBorder;
import com.evnotor.pdf4java.annotations.PDFLinkAnnotation;
import com.evnotor.pdf4java.annotations.PDFLinkAnnotationHighlightMode;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosDictionaryContainer;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;
import com.evnotor.pdf4java.core.cos.PDFCosObject;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.core.cos.internal.OtfFontCosDelegate;
import com.evnotor.pdf4java.core.cos.internal.PDFCustomCosNames;
import com.evnotor.pdf4java.core.filters.PDFFilter;
import com.evnotor.pdf4java.core.io.internal.PDFBlockStream;
import com.evnotor.pdf4java.graphics.barcodes.PDFBarcode;
import com.evnotor.pdf4java.graphics.fonts.PDFFont;
import com.evnotor.pdf4java.graphics.fonts.PDFTextRenderingMode;
import com.evnotor.pdf4java.graphics.fonts.truetype.PDFTrueTypeFont;
import com.evnotor.pdf4java.graphics.fonts.truetype.internal.OtfFont;
import com.evnotor.pdf4java.graphics.formattedcontent.layout.FormattedLineCollection;
import com.evnotor.pdf4java.graphics.formattedcontent.internal.PDFFormattedActionBlock;
import com.evnotor.pdf4java.graphics.formattedcontent.PDFFormattedBlockCollection;
import com.evnotor.pdf4java.graphics.formattedcontent.PDFFormattedContent;
import com.evnotor.pdf4java.graphics.formattedcontent.PDFFormattedTextBlock;
import com.evnotor.pdf4java.graphics.images.PDFImage;
import com.evnotor.pdf4java.graphics.images.PDFImageOrientation;
import com.evnotor.pdf4java.graphics.images.masks.PDFStencilMask;
import com.evnotor.pdf4java.graphics.internal.PDFGraphicsState;
import com.evnotor.pdf4java.graphics.optionalcontent.PDFOptionalContentBase;
import com.evnotor.pdf4java.graphics.optionalcontent.PDFOptionalContentProperties;
import com.evnotor.pdf4java.graphics.shadings.PDFShading;
import com.evnotor.pdf4java.graphics.svg.PDFSvgDrawing;
import com.evnotor.pdf4java.graphics.text.layout.LayoutLine;
import com.evnotor.pdf4java.graphics.text.layout.TextLine;
import com.evnotor.pdf4java.graphics.text.PDFTextDirection;
import com.evnotor.pdf4java.graphics.text.PDFTextLineCollection;
import com.evnotor.pdf4java.internal.contentstream.ContentStreamOperators;
import com.evnotor.pdf4java.internal.contentstream.FontNameMatcher;
import com.evnotor.pdf4java.logicalstructure.PDFMarkedContentReference;
import com.evnotor.pdf4java.logicalstructure.PDFMarkedContentSequenceIdentifier;
import com.evnotor.pdf4java.logicalstructure.PDFObjectReference;
import com.evnotor.pdf4java.logicalstructure.PDFStructureElement;

import java.util.ArrayList;
import java.util.Stack;

/** 
 * Represents a PDF canvas on which graphics and text are drawn into a 
 * content stream.
 */
public class PDFCanvas {
  /**
   * Scratch buffers handed to every text write on this canvas: 1024 bytes and 128 bytes.
   */
  private byte[] workBuffer;
  private byte[] workBuffer2;
  
  /**
   * Tracked graphics states that mirror save and restore in the stream, with the active state on
   * top. Outside drawFormattedContentAt the stack always holds at least one entry: the constructor
   * and clearGraphics push a base state, and restoreGraphicsState refuses to pop it.
   */
  protected Stack<PDFGraphicsState> graphicsStates; 
  /**
   * Next marked-content identifier, starting at 0 for each canvas.
   */
  protected int markedContentCounter;
  
  /**
   * Initializes a new canvas instance for the specified content stream
   * container.
   * @param contentContainer A PDFContentStreamContainer in which this canvas 
   * exists.
   */
  public PDFCanvas(PDFContentStreamContainer contentContainer) {
    // The container is stored as given.
    container = contentContainer;
    
    graphicsStates = new Stack<PDFGraphicsState>();  
    PDFGraphicsState graphicsState = new PDFGraphicsState();
    graphicsState.setDashPhase(99999999);
    graphicsState.setDashPattern(new double[] {});
    
    graphicsState.setLineCap(PDFLineCap.UNKNOWN);
    graphicsState.setLineJoin(PDFLineJoin.UNKNOWN);
    
    graphicsStates.push(graphicsState);
    
    markedContentCounter = 0;
    
    // The canvas starts with an empty block stream flagged as an internal content stream.
    canvasCosStream = new PDFCosStream();    
    canvasCosStream.setInternalStream(new PDFBlockStream());
    canvasCosStream.setIsInternalContentStream(true);    

    workBuffer = new byte[1024];
    workBuffer2 = new byte[128];    
  }
  
  /**
   * Gets the internal work buffer of the canvas.
   * @return A 1 kB work buffer which is used for temporary work on the canvas.
   */
  public byte[] getWorkBuffer() {
    // Returns the array itself, the same one used by this canvas's text writes.
    return workBuffer;
  }

  /**
   * Gets an additional internal work buffer of the canvas.
   * @return A 128 B work buffer which is used for temporary work on the 
   * canvas.
   */
  public byte[] getWorkBuffer2() {
    return workBuffer2;
  }
  
  /**
   * Gets the current graphics state.
   * @return The active graphics state.
   */
  public PDFGraphicsState getActiveGraphicsState() {
    return graphicsStates.peek();
  }

  // marked content counter
  int getMarkedContentCounter() {
    return markedContentCounter;
  }
  
  void setMarkedContentCounter(int value) {
    markedContentCounter = value;
  }
  
  /**
   * Gets the container of this canvas.
   * @return The PDFContentStreamContainer instance in which this canvas 
   * exists.
   */
  public PDFContentStreamContainer getContainer() {
    return container;
  }
  protected PDFContentStreamContainer container;

  /**
   * Gets the cos stream object of the canvas.
   * @return A cos stream object, in which all graphics information of this 
   * canvas is stored.
   */
  public PDFCosStream getCanvasCosStream() {
    return canvasCosStream;
  }
  
  /**
   * Sets the cos stream object of the canvas.
   */
  public void setCanvasCosStream(PDFCosStream value) {
    canvasCosStream = value;
  }  
  protected PDFCosStream canvasCosStream;
    
  /**
   * Removes all the graphics on the canvas.
   */
  public void clearGraphics() {
    // Filter is removed because compressAndClose sets it, and the emptied stream holds
    // uncompressed data again.
    canvasCosStream.remove(PDFCosNames.Filter);    
    
    // The existing internal stream is reused by truncating it; a new one is created only when none
    // exists.
    if (canvasCosStream.getInternalStream() != null)
      canvasCosStream.getInternalStream().setLength(0);
    else
      canvasCosStream.setInternalStream(new PDFBlockStream());    
    
    // The stack is reset to one state made by the default constructor; the dash and cap/join
    // values set in the constructor are not applied again.
    graphicsStates.clear();
    graphicsStates.push(new PDFGraphicsState());
  }
    
  /**
   * Draws a line on the canvas.
   * @param pen PDFPen instance, which contains pen settings like color, 
   * width, etc.
   * @param x1 x coordinate of the first point of the line.
   * @param y1 y coordinate of the first point of the line.
   * @param x2 x coordinate of the second point of the line.
   * @param y2 y coordinate of the second point of the line.
   */
  public void drawLine(PDFPen pen, double x1, double y1, 
    double x2, double y2) {
    if (pen == null)
      return;
        
    // Pen state is written before any path operator, because graphics state operators are not
    // allowed between path construction and painting.
    graphicsStates.peek().update(canvasCosStream.getInternalStream(), 
      pen, container);
    
    ContentStreamOperators.moveAndLineTo(canvasCosStream.getInternalStream(), 
      x1, y1, x2, y2);
    
    ContentStreamOperators.strokePath(canvasCosStream.getInternalStream());
  }
    
  /**
   * Draws a line on the canvas.
   * @param pen PDFPen instance, which contains pen settings like color, width, etc.
   * @param startPoint Start point of the line
   * @param endPoint End point of the line
   */
  public void drawLine(PDFPen pen, PDFPoint startPoint, 
    PDFPoint endPoint) {
    drawLine(pen, startPoint.getX(), startPoint.getY(), 
      endPoint.getX(), endPoint.getY());
  }
    
  /** 
   * Draws a rectangle on the canvas.
   * @param pen PDFPen instance, which contains pen settings like color, width, etc.
   * @param x x value of the rectangle
   * @param y y value of the rectangle
   * @param width Width of the rectangle
   * @param height Height of the rectangle
   */
  public void drawRectangle(PDFPen pen, double x, double y, 
    double width, double height) {
    drawRectangle(pen, null, x, y, width, height, 0.0);
  }
    
  /**
   * Draws a rectangle on the canvas.
   * @param pen PDFPen instance, which contains pen settings like color, width, etc.
   * @param x x value of the rectangle
   * @param y y value of the rectangle
   * @param width Width of the rectangle
   * @param height Height of the rectangle
   * @param degree Rotation in degrees
   */
  public void drawRectangle(PDFPen pen, double x, double y, 
    double width, double height, double degree) {
    drawRectangle(pen, null, x, y, width, height, degree);
  }
  
  /** 
   * Draws a rectangle on the canvas.
   * @param brush PDFBrush instance, which contains brush settings like color, etc.
   * @param x x value of the rectangle
   * @param y y value of the rectangle
   * @param width Width of the rectangle
   * @param height Height of the rectangle
   */
  public void drawRectangle(PDFBrush brush, double x, double y, 
    double width, double height) {
    drawRectangle(null, brush, x, y, width, height, 0.0);
  }
    
  /**
   * Draws a rectangle on the canvas.
   * @param brush PDFBrush instance, which contains brush settings like color, etc.
   * @param x x value of the rectangle
   * @param y y value of the rectangle
   * @param width Width of the rectangle
   * @param height Height of the rectangle
   * @param degree Rotation in degrees
   */
  public void drawRectangle(PDFBrush brush, double x, double y, 
    double width, double height, double degree) {
    drawRectangle(null, brush, x, y, width, height, degree);
  }
    
  /**
   * Draws a rectangle on the canvas.
   * @param pen PDFPen instance, which contains pen settings like color, width, etc.
   * @param brush PDFBrush instance, which contains brush settings like color, etc.
   * @param x x value of the rectangle
   * @param y y value of the rectangle
   * @param width Width of the rectangle
   * @param height Height of the rectangle
   */
  public void drawRectangle(PDFPen pen, PDFBrush brush, double x, 
    double y, double width, double height) {
    drawRectangle(pen, brush, x, y, width, height, 0.0);	
  }
    
  /**
   * Draws a rectangle on the canvas.
   * @param pen PDFPen instance, which contains pen settings like color, width, etc.
   * @param brush PDFBrush instance, which contains brush settings like color, etc.
   * @param x x value of the rectangle
   * @param y y value of the rectangle
   * @param width Width of the rectangle
   * @param height Height of the rectangle
   * @param degree Rotation in degrees
   */
  public void drawRectangle(PDFPen pen, PDFBrush brush, double x, 
    double y, double width, double height, double degree) {    
    // Nothing is written when neither pen nor brush is given.
    if (pen == null && brush == null)
      return;
    
    // Pen first, then brush; both calls are made even when one of the two is null.
    graphicsStates.peek().update(canvasCosStream.getInternalStream(), 
      pen, container);
    graphicsStates.peek().update(canvasCosStream.getInternalStream(), 
      brush, container);
        
    ContentStreamOperators.rotatedRectangle(canvasCosStream.getInternalStream(), 
      x, y, width, height, degree);
    
    // With both, the path is filled and stroked; with a pen only, stroked; with a brush only,
    // filled.
    if (pen != null && brush != null)
      ContentStreamOperators.fillAndStrokePath(canvasCosStream.getInternalStream());
    else if (pen != null)
      ContentStreamOperators.strokePath(canvasCosStream.getInternalStream());
    else
      ContentStreamOperators.fillPath(canvasCosStream.getInternalStream());
  }
  
  /**
   * Draws a rounded rectangle on the canvas.
   * @param pen PDFPen instance, which contains pen settings like color, width, etc.
   * @param x x value of the rectangle
   * @param y y value of the rectangle
   * @param width Width of the rectangle
   * @param height Height of the rectangle
   * @param horizontalRadius Horizontal radius of the corner
   * @param verticalRadius Vertical radius of the corner
   */
  public void drawRoundRectangle(PDFPen pen, double x, double y, 
    double width, double height, double horizontalRadius,
    double verticalRadius) {
    drawRoundRectangle(pen, null, x, y, width, height, 
      horizontalRadius, verticalRadius, 0.0);
  }
    
  /**
   * Draws a rounded rectangle on the canvas.
   * @param pen PDFPen instance, which contains pen settings like color, width, etc.
   * @param x x value of the rectangle
   * @param y y value of the rectangle
   * @param width Width of the rectangle
   * @param height Height of the rectangle
   * @param horizontalRadius Horizontal radius of the corner
   * @param verticalRadius Vertical radius of the corner
   * @param degree Rotation in degrees
   */
  public void drawRoundRectangle(PDFPen pen, double x, double y, 
    double width, double height, double horizontalRadius,
    double verticalRadius, double degree) {
    drawRoundRectangle(pen, null, x, y, width, height, 
      horizontalRadius, verticalRadius, degree); 		
  }
  
  /**
   * Draws a rounded rectangle on the canvas.
   * @param brush PDFBrush instance, which contains brush settings like color, etc.
   * @param x x value of the rectangle
   * @param y y value of the rectangle
   * @param width Width of the rectangle
   * @param height Height of the rectangle
   * @param horizontalRadius Horizontal radius of the corner
   * @param verticalRadius Vertical radius of the corner
   */
  public void drawRoundRectangle(PDFBrush brush, double x, double y, 
    double width, double height, double horizontalRadius,
    double verticalRadius) {
    drawRoundRectangle(null, brush, x, y, width, height, 
      horizontalRadius, verticalRadius, 0.0); 		
  }
    
  /**
   * Draws a rounded rectangle on the canvas.
   * @param brush PDFBrush instance, which contains brush settings like color, etc.
   * @param x x value of the rectangle
   * @param y y value of the rectangle
   * @param width Width of the rectangle
   * @param height Height of the rectangle
   * @param horizontalRadius Horizontal radius of the corner
   * @param verticalRadius Vertical radius of the corner
   * @param degree Rotation in degrees
   */
  public void drawRoundRectangle(PDFBrush brush, double x, double y, 
    double width, double height, double horizontalRadius,
    double verticalRadius, double degree) {
    drawRoundRectangle(null, brush, x, y, width, height, 
      horizontalRadius, verticalRadius, degree); 		
  }
  
  /**
   * Draws a rounded rectangle on the canvas.
   * @param pen PDFPen instance, which contains pen settings like color, width, etc.
   * @param brush PDFBrush instance, which contains brush settings like color, etc.
   * @param x x value of the rectangle
   * @param y y value of the rectangle
   * @param width Width of the rectangle
   * @param height Height of the rectangle
   * @param horizontalRadius Horizontal radius of the corner
   * @param verticalRadius Vertical radius of the corner
   */
  public void drawRoundRectangle(PDFPen pen, PDFBrush brush, 
    double x, double y, double width, double height, 
    double horizontalRadius, double verticalRadius) {
    drawRoundRectangle(pen, brush, x, y, width, height, 
      horizontalRadius, verticalRadius, 0.0); 		
  }
    
  /**
   * Draws a rounded rectangle on the canvas.
   * @param pen PDFPen instance, which contains pen settings like color, width, etc.
   * @param brush PDFBrush instance, which contains brush settings like color, etc.
   * @param x x value of the rectangle
   * @param y y value of the rectangle
   * @param width Width of the rectangle
   * @param height Height of the rectangle
   * @param horizontalRadius Horizontal radius of the corner
   * @param verticalRadius Vertical radius of the corner
   * @param degree Rotation in degrees
   */
  public void drawRoundRectangle(PDFPen pen, PDFBrush brush, 
    double x, double y, double width, double height, 
    double horizontalRadius, double verticalRadius, double degree) {
    if (pen == null && brush == null)
      return;
    
    graphicsStates.peek().update(canvasCosStream.getInternalStream(), 
      pen, container);
    graphicsStates.peek().update(canvasCosStream.getInternalStream(), 
      brush, container);
        
    ContentStreamOperators.roundedRectangle(canvasCosStream.getInternalStream(), 
      x, y, width, height, horizontalRadius, verticalRadius, degree);
    
    if (pen != null && brush != null)
      ContentStreamOperators.fillAndStrokePath(canvasCosStream.getInternalStream());
    else if (pen != null)
      ContentStreamOperators.strokePath(canvasCosStream.getInternalStream());
    else
      ContentStreamOperators.fillPath(canvasCosStream.getInternalStream());				
  }
  
  /**
   * Draws a path on the canvas.
   * @param pen PDFPen instance, which contains pen settings like color, width, etc.
   * @param path PDFPath instance, which contains path data
   */
  public void drawPath(PDFPen pen, PDFPath path) {
    drawPath(pen, null, path);
  }
    
  /**
   * Draws a path on the canvas.
   * @param brush PDFBrush instance, which contains brush settings like color, etc.
   * @param path PDFPath instance, which contains path data
   */
  public void drawPath(PDFBrush brush, PDFPath path) {
    drawPath(null, brush, path);
  }
    
  /**
   * Draws a path on the canvas.
   * @param brush PDFBrush instance, which contains brush settings like color, etc.
   * @param path PDFPath instance, which contains path data
   * @param fillMode Fill mode of the path
   */
  public void drawPath(PDFBrush brush, PDFPath path, PDFFillMode fillMode) 
  {
    drawPath(null, brush, path, fillMode);
  }
    
  /**
   * Draws a path on the canvas.
   * @param pen PDFPen instance, which contains pen settings like color, width, etc.
   * @param brush PDFBrush instance, which contains brush settings like color, etc.
   * @param path PDFPath instance, which contains path data
   */
  public void drawPath(PDFPen pen, PDFBrush brush, PDFPath path) 
  {
    drawPath(pen, brush, path, PDFFillMode.NON_ZERO_WINDING);
  }
    
  /**
   * Draws a path on the canvas.
   * @param pen PDFPen instance, which contains pen settings like color, width, etc.
   * @param brush PDFBrush instance, which contains brush settings like color, etc.
   * @param path PDFPath instance, which contains path data
   * @param fillMode Fill mode of the path
   */
  public void drawPath(PDFPen pen, PDFBrush brush, PDFPath path, 
    PDFFillMode fillMode) {

    // A null path throws even when pen and brush are both null.
    if (path == null)
      throw new IllegalArgumentException("path cannot be null.");

    if (pen == null && brush == null)
      return;

    graphicsStates.peek().update(canvasCosStream.getInternalStream(), 
      pen, container);
    graphicsStates.peek().update(canvasCosStream.getInternalStream(), 
      brush, container);
        
    path.getStream().writeTo(canvasCosStream.getInternalStream());
      
    if (pen != null && brush != null) {
      // Any fill mode other than NON_ZERO_WINDING is painted with the even-odd rule.
      if (fillMode == PDFFillMode.NON_ZERO_WINDING)
        ContentStreamOperators.fillAndStrokePath(canvasCosStream.getInternalStream());
      else
        ContentStreamOperators.fillAndStrokePathEvenOdd(canvasCosStream.getInternalStream());
    }
    else if (pen != null)
      ContentStreamOperators.strokePath(canvasCosStream.getInternalStream());
    else {
      if (fillMode == PDFFillMode.NON_ZERO_WINDING)
        ContentStreamOperators.fillPath(canvasCosStream.getInternalStream());
      else
        ContentStreamOperators.fillPathEvenOdd(canvasCosStream.getInternalStream());
    }
  }
    
  /**
   * Draws a ellipse on the canvas.
   * @param pen PDFPen instance, which contains pen settings like color, width, etc.
   * @param x x coordinate
   * @param y y coordinate
   * @param horizontalRadius Horizontal radius of the ellipse
   * @param verticalRadius Vertical radius of the ellipse
   */
  public void drawEllipse(PDFPen pen, double x, double y, 
    double horizontalRadius, double verticalRadius) {
    drawEllipse(pen, null, x, y, horizontalRadius, verticalRadius, 0.0);
  }
    
  /**
   * Draws a ellipse on the canvas.
   * @param pen PDFPen instance, which contains pen settings like color, width, etc.
   * @param x x coordinate
   * @param y y coordinate
   * @param horizontalRadius Horizontal radius of the ellipse
   * @param verticalRadius Vertical radius of the ellipse
   * @param degree Rotation in degrees
   */
  public void drawEllipse(PDFPen pen, double x, double y, 
    double horizontalRadius, double verticalRadius, double degree) {
    drawEllipse(pen, null, x, y, horizontalRadius, 
      verticalRadius, degree);
  }
    
  /**
   * Draws a ellipse on the canvas.
   * @param brush PDFBrush instance, which contains brush settings like color, etc.
   * @param x x coordinate
   * @param y y coordinate
   * @param horizontalRadius Horizontal radius of the ellipse
   * @param verticalRadius Vertical radius of the ellipse
   */
  public void drawEllipse(PDFBrush brush, double x, double y, 
    double horizontalRadius, double verticalRadius) {
    drawEllipse(null, brush, x, y, horizontalRadius, verticalRadius, 0.0);
  }
    
  /**
   * Draws a ellipse on the canvas.
   * @param brush PDFBrush instance, which contains brush settings like color, etc.
   * @param x x coordinate
   * @param y y coordinate
   * @param horizontalRadius Horizontal radius of the ellipse
   * @param verticalRadius Vertical radius of the ellipse
   * @param degree Rotation in degrees
   */
  public void drawEllipse(PDFBrush brush, double x, double y, 
    double horizontalRadius, double verticalRadius, double degree) {
    drawEllipse(null, brush, x, y, horizontalRadius, verticalRadius, degree);
  }
    
  /**
   * Draws a ellipse on the canvas.
   * @param pen PDFPen instance, which contains pen settings like color, width, etc.
   * @param brush PDFBrush instance, which contains brush settings like color, etc.
   * @param x x coordinate
   * @param y y coordinate
   * @param horizontalRadius Horizontal radius of the ellipse
   * @param verticalRadius Vertical radius of the ellipse
   */
  public void drawEllipse(PDFPen pen, PDFBrush brush, double x, double y, 
    double horizontalRadius, double verticalRadius) {
    drawEllipse(pen, brush, x, y, horizontalRadius, verticalRadius, 0.0);
  }
    
  /**
   * Draws a ellipse on the canvas.
   * @param pen PDFPen instance, which contains pen settings like color, width, etc.
   * @param brush PDFBrush instance, which contains brush settings like color, etc.
   * @param x x coordinate
   * @param y y coordinate
   * @param horizontalRadius Horizontal radius of the ellipse
   * @param verticalRadius Vertical radius of the ellipse
   * @param degree Rotation in degrees
   */
  public void drawEllipse(PDFPen pen, PDFBrush brush, double x, double y, 
    double horizontalRadius, double verticalRadius, double degree) {
    if (pen == null && brush == null)
      return;
    
    graphicsStates.peek().update(canvasCosStream.getInternalStream(), 
      pen, container);
    graphicsStates.peek().update(canvasCosStream.getInternalStream(), 
      brush, container);
        
    ContentStreamOperators.ellipse(canvasCosStream.getInternalStream(),
      x, y, horizontalRadius, verticalRadius, degree); 
        
    if (pen != null && brush != null)
      ContentStreamOperators.fillAndStrokePath(canvasCosStream.getInternalStream());
    else if (pen != null)
      ContentStreamOperators.strokePath(canvasCosStream.getInternalStream());
    else
      ContentStreamOperators.fillPath(canvasCosStream.getInternalStream());
  }	
    
  /**
   * Draws an arc on the canvas.
   * @param pen PDFPen instance, which contains pen settings like color, width, etc.
   * @param x x coordinate
   * @param y y coordinate
   * @param horizontalRadius Horizontal radius of the arc
   * @param verticalRadius Vertical radius of the arc
   * @param startDegree Start degree of the arc
   * @param sweepDegree Sweep degree (length) of the arc
   */
  public void drawArc(PDFPen pen, double x, double y, 
    double horizontalRadius, double verticalRadius, double startDegree,
    double sweepDegree) {
    drawArc(pen, null, x, y, horizontalRadius, verticalRadius, 
      startDegree, sweepDegree, 0.0);
  }
    
  /**
   * Draws an arc on the canvas.
   * @param pen PDFPen instance, which contains pen settings like color, width, etc.
   * @param x x coordinate
   * @param y y coordinate
   * @param horizontalRadius Horizontal radius of the arc
   * @param verticalRadius Vertical radius of the arc
   * @param startDegree Start degree of the arc
   * @param sweepDegree Sweep degree (length) of the arc
   * @param degree Rotation in degrees
   */
  public void drawArc(PDFPen pen, double x, double y, 
    double horizontalRadius, double verticalRadius, double startDegree,
    double sweepDegree, double degree) {
    drawArc(pen, null, x, y, horizontalRadius, verticalRadius, 
      startDegree, sweepDegree, degree);
  }
	
  /**
   * Draws an arc on the canvas.
   * @param brush PDFBrush instance, which contains brush settings like color, etc.
   * @param x x coordinate
   * @param y y coordinate
   * @param horizontalRadius Horizontal radius of the arc
   * @param verticalRadius Vertical radius of the arc
   * @param startDegree Start degree of the arc
   * @param sweepDegree Sweep degree (length) of the arc
   */
  public void drawArc(PDFBrush brush, double x, double y, 
    double horizontalRadius, double verticalRadius, double startDegree,
    double sweepDegree) {
    drawArc(null, brush, x, y, horizontalRadius, verticalRadius, 
      startDegree, sweepDegree, 0.0);
  }
    
  /**
   * Draws an arc on the canvas.
   * @param brush PDFBrush instance, which contains brush settings like color, etc.
   * @param x x coordinate
   * @param y y coordinate
   * @param horizontalRadius Horizontal radius of the arc
   * @param verticalRadius Vertical radius of the arc
   * @param startDegree Start degree of the arc
   * @param sweepDegree Sweep degree (length) of the arc
   * @param degree Rotation in degrees
   */
  public void drawArc(PDFBrush brush, double x, double y, 
    double horizontalRadius, double verticalRadius, double startDegree,
    double sweepDegree, double degree) {
    drawArc(null, brush, x, y, horizontalRadius, verticalRadius, 
      startDegree, sweepDegree, degree);
  }
    
  /**
   * Draws an arc on the canvas.
   * @param pen PDFPen instance, which contains pen settings like color, width, etc.
   * @param brush PDFBrush instance, which contains brush settings like color, etc.
   * @param x x coordinate
   * @param y y coordinate
   * @param horizontalRadius Horizontal radius of the arc
   * @param verticalRadius Vertical radius of the arc
   * @param startDegree Start degree of the arc
   * @param sweepDegree Sweep degree (length) of the arc
   */
  public void drawArc(PDFPen pen, PDFBrush brush, double x, double y, 
    double horizontalRadius, double verticalRadius, 
    double startDegree, double sweepDegree) {
    drawArc(pen, brush, x, y, horizontalRadius, verticalRadius, 
      startDegree, sweepDegree, 0.0);
  }
    
  /**
   * Draws an arc on the canvas.
   * @param pen PDFPen instance, which contains pen settings like color, width, etc.
   * @param brush PDFBrush instance, which contains brush settings like color, etc.
   * @param x x coordinate
   * @param y y coordinate
   * @param horizontalRadius Horizontal radius of the arc
   * @param verticalRadius Vertical radius of the arc
   * @param startDegree Start degree of the arc
   * @param sweepDegree Sweep degree (length) of the arc
   * @param degree Rotation in degrees
   */
  public void drawArc(PDFPen pen, PDFBrush brush, double x, double y, 
    double horizontalRadius, double verticalRadius, 
    double startDegree, double sweepDegree, double degree) {
    if (pen == null && brush == null)
      return;
    
    graphicsStates.peek().update(canvasCosStream.getInternalStream(), 
      pen, container);
    graphicsStates.peek().update(canvasCosStream.getInternalStream(), 
      brush, container);
      
    // Arc mode argument is 0 here. drawPie passes 1, drawChord 2 and drawDonut 3 with an otherwise
    // identical call.
    ContentStreamOperators.arcPath(canvasCosStream.getInternalStream(), x, y, 
      horizontalRadius, verticalRadius, startDegree, sweepDegree, 
      degree, 0, false);
        
    if (pen != null && brush != null)
      ContentStreamOperators.fillAndStrokePath(canvasCosStream.getInternalStream());
    else if (pen != null)
      ContentStreamOperators.strokePath(canvasCosStream.getInternalStream());
    else
      ContentStreamOperators.fillPath(canvasCosStream.getInternalStream());
  }
	
  /** 
   * Draws a pie on the canvas.
   * @param pen PDFPen instance, which contains pen settings like color, width, etc.
   * @param x x coordinate
   * @param y y coordinate
   * @param horizontalRadius Horizontal radius of the pie
   * @param verticalRadius Vertical radius of the pie
   * @param startDegree Start degree of the pie
   * @param sweepDegree Sweep degree (length) of the pie
   */
  public void drawPie(PDFPen pen, double x, double y, 
    double horizontalRadius, double verticalRadius, 
    double startDegree, double sweepDegree) {
    drawPie(pen, x, y, horizontalRadius, verticalRadius, 
      startDegree, sweepDegree, 0);
  }
    
  /**
   * Draws a pie on the canvas.
   * @param pen PDFPen instance, which contains pen settings like color, width, etc.
   * @param x x coordinate
   * @param y y coordinate
   * @param horizontalRadius Horizontal radius of the pie
   * @param verticalRadius Vertical radius of the pie
   * @param startDegree Start degree of the pie
   * @param sweepDegree Sweep degree (length) of the pie
   * @param degree Rotation in degrees
   */
  public void drawPie(PDFPen pen, double x, double y, 
    double horizontalRadius, double verticalRadius, double startDegree,
    double sweepDegree, double degree) {
    drawPie(pen, null, x, y, horizontalRadius, 
      verticalRadius, startDegree, sweepDegree, degree);
  }
    
  /**
   * Draws a pie on the canvas.
   * @param brush PDFBrush instance, which contains brush settings like color, etc.
   * @param x x coordinate
   * @param y y coordinate
   * @param horizontalRadius Horizontal radius of the pie
   * @param verticalRadius Vertical radius of the pie
   * @param startDegree Start degree of the pie
   * @param sweepDegree Sweep degree (length) of the pie
   */
  public void drawPie(PDFBrush brush, double x, double y, 
    double horizontalRadius, double verticalRadius, double startDegree,
    double sweepDegree) {
    drawPie(brush, x, y, horizontalRadius, 
      verticalRadius, startDegree, sweepDegree, 0);
  }
    
  /**
   * Draws a pie on the canvas.
   * @param brush PDFBrush instance, which contains brush settings like color, etc.
   * @param x x coordinate
   * @param y y coordinate
   * @param horizontalRadius Horizontal radius of the pie
   * @param verticalRadius Vertical radius of the pie
   * @param startDegree Start degree of the pie
   * @param sweepDegree Sweep degree (length) of the pie
   * @param degree Rotation in degrees
   */
  public void drawPie(PDFBrush brush, double x, double y, 
    double horizontalRadius, double verticalRadius, double startDegree,
    double sweepDegree, double degree) {
    drawPie(null, brush, x, y, horizontalRadius, 
      verticalRadius, startDegree, sweepDegree, degree);
  }	

  /**
   * Draws a pie on the canvas.
   * @param pen PDFPen instance, which contains pen settings like color, width, etc.
   * @param brush PDFBrush instance, which contains brush settings like color, etc.
   * @param x x coordinate
   * @param y y coordinate
   * @param horizontalRadius Horizontal radius of the pie
   * @param verticalRadius Vertical radius of the pie
   * @param startDegree Start degree of the pie
   * @param sweepDegree Sweep degree (length) of the pie
   */
  public void drawPie(PDFPen pen, PDFBrush brush, double x, double y, 
    double horizontalRadius, double verticalRadius, 
    double startDegree, double sweepDegree) {
    drawPie(pen, brush, x, y, horizontalRadius, verticalRadius, 
      startDegree, sweepDegree, 0);
  }
    
  /**
   * Draws a pie on the canvas.
   * @param pen PDFPen instance, which contains pen settings like color, width, etc.
   * @param brush PDFBrush instance, which contains brush settings like color, etc.
   * @param x x coordinate
   * @param y y coordinate
   * @param horizontalRadius Horizontal radius of the pie
   * @param verticalRadius Vertical radius of the pie
   * @param startDegree Start degree of the pie
   * @param sweepDegree Sweep degree (length) of the pie
   * @param degree Rotation in degrees
   */
  public void drawPie(PDFPen pen, PDFBrush brush, double x, double y, 
    double horizontalRadius, double verticalRadius, double startDegree,
    double sweepDegree, double degree) {
    if (pen == null && brush == null)
      return;
    
    graphicsStates.peek().update(canvasCosStream.getInternalStream(), 
      pen, container);
    graphicsStates.peek().update(canvasCosStream.getInternalStream(), 
      brush, container);
 		
    ContentStreamOperators.arcPath(canvasCosStream.getInternalStream(), x, y, 
      horizontalRadius, verticalRadius, startDegree, 
      sweepDegree, degree, 1, false);
		
    if (pen != null && brush != null)
      ContentStreamOperators.fillAndStrokePath(canvasCosStream.getInternalStream());
    else if (pen != null)
      ContentStreamOperators.strokePath(canvasCosStream.getInternalStream());
    else
      ContentStreamOperators.fillPath(canvasCosStream.getInternalStream());
  }
    
  /**
   * Draws a donut on the canvas.
   * @param pen PDFPen instance, which contains pen settings like color, width, etc.
   * @param x x coordinate
   * @param y y coordinate
   * @param horizontalRadius Horizontal radius of the donut
   * @param verticalRadius Vertical radius of the donut
   * @param startDegree Start degree of the donut
   * @param sweepDegree Sweep degree (length) of the dount
   * @param thickness Thickness 
   */
  public void drawDonut(PDFPen pen, double x, double y, 
    double horizontalRadius, double verticalRadius, double startDegree,
    double sweepDegree, double thickness) {
    drawDonut(pen, x, y, horizontalRadius, verticalRadius, 
      startDegree, sweepDegree, thickness, 0.0);
  }
    
  /**
   * Draws a donut on the canvas.
   * @param pen PDFPen instance, which contains pen settings like color, width, etc.
   * @param x x coordinate
   * @param y y coordinate
   * @param horizontalRadius Horizontal radius of the donut
   * @param verticalRadius Vertical radius of the donut
   * @param startDegree Start degree of the donut
   * @param sweepDegree Sweep degree (length) of the donut
   * @param thickness Thickness 
   * @param degree Rotation in degrees
   */
  public void drawDonut(PDFPen pen, double x, double y, 
    double horizontalRadius, double verticalRadius, double startDegree,
    double sweepDegree, double thickness, double degree) {
    drawDonut(pen, null, x, y, horizontalRadius, verticalRadius, 
      startDegree, sweepDegree, thickness, degree);
  }
    
  /**
   * Draws a donut on the canvas.
   * @param brush PDFBrush instance, which contains brush settings like color, etc.
   * @param x x coordinate
   * @param y y coordinate
   * @param horizontalRadius Horizontal radius of the donut
   * @param verticalRadius Vertical radius of the donut
   * @param startDegree Start degree of the donut
   * @param sweepDegree Sweep degree (length) of the dount
   * @param thickness Thickness 
   */
  public void drawDonut(PDFBrush brush, double x, double y, 
    double horizontalRadius, double verticalRadius, double startDegree,
    double sweepDegree, double thickness) {
    drawDonut(brush, x, y, horizontalRadius, verticalRadius, startDegree,
      sweepDegree, thickness, 0.0);
  }
    
  /**
   * Draws a donut on the canvas.
   * @param brush PDFBrush instance, which contains brush settings like color, 
   * etc.
   * @param x x coordinate
   * @param y y coordinate
   * @param horizontalRadius Horizontal radius of the donut
   * @param verticalRadius Vertical radius of the donut
   * @param startDegree Start degree of the donut
   * @param sweepDegree Sweep degree (length) of the dount
   * @param thickness Thickness 
   * @param degree Rotation in degrees
   */
  public void drawDonut(PDFBrush brush, double x, double y, 
    double horizontalRadius, double verticalRadius, double startDegree,
    double sweepDegree, double thickness, double degree) {
    drawDonut(null, brush, x, y, horizontalRadius, verticalRadius, startDegree,
      sweepDegree, thickness, degree);
  }
    
  /**
   * Draws a donut on the canvas.
   * @param pen PDFPen instance, which contains pen settings like color, width, etc.
   * @param brush PDFBrush instance, which contains brush settings like color, 
   * etc.
   * @param x x coordinate
   * @param y y coordinate
   * @param horizontalRadius Horizontal radius of the donut
   * @param verticalRadius Vertical radius of the donut
   * @param startDegree Start degree of the donut
   * @param sweepDegree Sweep degree (length) of the dount
   * @param thickness Thickness 
   */
  public void drawDonut(PDFPen pen, PDFBrush brush, double x, double y, 
    double horizontalRadius, double verticalRadius, double startDegree,
    double sweepDegree, double thickness) {
    drawDonut(pen, brush, x, y, horizontalRadius, verticalRadius, 
      startDegree, sweepDegree, thickness, 0.0);
  }
  
  /**
   * Draws a donut on the canvas.
   * @param pen PDFPen instance, which contains pen settings like color, width, etc.
   * @param brush PDFBrush instance, which contains brush settings like color, 
   * etc.
   * @param x x coordinate
   * @param y y coordinate
   * @param horizontalRadius Horizontal radius of the donut
   * @param verticalRadius Vertical radius of the donut
   * @param startDegree Start degree of the donut
   * @param sweepDegree Sweep degree (length) of the dount
   * @param thickness Thickness 
   * @param degree Rotation in degrees
   */
  public void drawDonut(PDFPen pen, PDFBrush brush, double x, double y, 
    double horizontalRadius, double verticalRadius, double startDegree,
    double sweepDegree, double thickness, double degree) {
    // A thickness of 0 or less draws only the outer arc with the pen; the brush is ignored.
    if (thickness <= 0) {
      drawArc(pen, null, x, y, horizontalRadius, verticalRadius, 
        startDegree, sweepDegree, degree);
      
      return;
    }
      
    // At this thickness the inner box would have zero or negative height, since verticalRadius - 2
    // * thickness <= 0. Example: verticalRadius 40 and thickness 20 give 0, so a pie is drawn
    // instead.
    if (thickness >= verticalRadius / 2) {
      drawPie(pen, brush, x, y, horizontalRadius, verticalRadius,
        startDegree, sweepDegree, degree);
      
      return;
    }
    
    if (pen == null && brush == null)
      return;
    
    graphicsStates.peek().update(canvasCosStream.getInternalStream(), 
      pen, container);
    graphicsStates.peek().update(canvasCosStream.getInternalStream(), 
      brush, container);
      
    ContentStreamOperators.arcPath(canvasCosStream.getInternalStream(), x, y, 
      horizontalRadius, verticalRadius, startDegree, sweepDegree, 
      degree, 3, false);
    // The inner arc uses the box inset by thickness on every side. It starts where the outer arc
    // ends and runs back over the same sweep. Example: an outer box at x 10, 200 wide, with
    // thickness 20 gives an inner box at x 30, 160 wide.
    ContentStreamOperators.arcPath(canvasCosStream.getInternalStream(), 
      x + thickness, y + thickness, horizontalRadius - 2 * thickness, 
      verticalRadius - 2 * thickness, startDegree + sweepDegree, 
      -sweepDegree, degree, 3, true);
    
    if (pen != null && brush != null)
      ContentStreamOperators.fillAndStrokePath(canvasCosStream.getInternalStream());
    else if (pen != null)
      ContentStreamOperators.strokePath(canvasCosStream.getInternalStream());
    else
      ContentStreamOperators.fillPath(canvasCosStream.getInternalStream());
  }
    
  /**
   * Draws a chord on the canvas.
   * @param pen PDFPen instance, which contains pen settings like color, width, etc.
   * @param x x coordinate
   * @param y y coordinate
   * @param horizontalRadius Horizontal radius of the chord
   * @param verticalRadius Vertical radius of the chord
   * @param startDegree Start degree of the chord
   * @param sweepDegree Sweep degree (length) of the chord
   */
  public void drawChord(PDFPen pen, double x, double y, 
    double horizontalRadius, double verticalRadius, double startDegree,
    double sweepDegree) {
    drawChord(pen, x, y, horizontalRadius, verticalRadius, 
      startDegree, sweepDegree, 0.0);
  }
    
  /** 
   * Draws a chord on the canvas.
   * @param pen PDFPen instance, which contains pen settings like color, width, etc.
   * @param x x coordinate
   * @param y y coordinate
   * @param horizontalRadius Horizontal radius of the chord
   * @param verticalRadius Vertical radius of the chord
   * @param startDegree Start degree of the chord
   * @param sweepDegree Sweep degree (length) of the chord
   * @param degree Rotation in degrees
   */
  public void drawChord(PDFPen pen, double x, double y, 
    double horizontalRadius, double verticalRadius, double startDegree,
    double sweepDegree, double degree) {
    drawChord(pen, null, x, y, horizontalRadius, 
      verticalRadius, startDegree, sweepDegree, degree);
  }
  
  /** 
   * Draws a chord on the canvas.
   * @param brush PDFBrush instance, which contains brush settings like color, etc.
   * @param x x coordinate
   * @param y y coordinate
   * @param horizontalRadius Horizontal radius of the chord
   * @param verticalRadius Vertical radius of the chord
   * @param startDegree Start degree of the chord
   * @param sweepDegree Sweep degree (length) of the chord
   */
  public void drawChord(PDFBrush brush, double x, double y, 
    double horizontalRadius, double verticalRadius, double startDegree,
    double sweepDegree) {
    drawChord(brush, x, y, horizontalRadius, 
      verticalRadius, startDegree, sweepDegree, 0.0);
  }
    
  /** 
   * Draws a chord on the canvas.
   * @param brush PDFBrush instance, which contains brush settings like color, etc.
   * @param x x coordinate
   * @param y y coordinate
   * @param horizontalRadius Horizontal radius of the chord
   * @param verticalRadius Vertical radius of the chord
   * @param startDegree Start degree of the chord
   * @param sweepDegree Sweep degree (length) of the chord
   * @param degree Rotation in degrees
   */
  public void drawChord(PDFBrush brush, double x, double y, 
    double horizontalRadius, double verticalRadius, double startDegree,
    double sweepDegree, double degree) {
    drawChord(null, brush, x, y, horizontalRadius, 
      verticalRadius, startDegree, sweepDegree, degree);
  }
    
  /**
   * Draws a chord on the canvas.
   * @param pen PDFPen instance, which contains pen settings like color, width, etc.
   * @param brush PDFBrush instance, which contains brush settings like color, etc.
   * @param x x coordinate
   * @param y y coordinate
   * @param horizontalRadius Horizontal radius of the chord
   * @param verticalRadius Vertical radius of the chord
   * @param startDegree Start degree of the chord
   * @param sweepDegree Sweep degree (length) of the chord
   */
  public void drawChord(PDFPen pen, PDFBrush brush, double x, double y, 
    double horizontalRadius, double verticalRadius, 
    double startDegree, double sweepDegree) {
    drawChord(pen, brush, x, y, horizontalRadius, verticalRadius, 
      startDegree, sweepDegree, 0.0);
  }
    
  /** 
   * Draws a chord on the canvas.
   * @param pen PDFPen instance, which contains pen settings like color, width, etc.
   * @param brush PDFBrush instance, which contains brush settings like color, etc.
   * @param x x coordinate
   * @param y y coordinate
   * @param horizontalRadius Horizontal radius of the chord
   * @param verticalRadius Vertical radius of the chord
   * @param startDegree Start degree of the chord
   * @param sweepDegree Sweep degree (length) of the chord
   * @param degree Rotation in degrees
   */
  public void drawChord(PDFPen pen, PDFBrush brush, double x, double y, 
    double horizontalRadius, double verticalRadius, double startDegree,
    double sweepDegree, double degree) {
    if (pen == null && brush == null)
      return;
    
    graphicsStates.peek().update(canvasCosStream.getInternalStream(), 
      pen, container);
    graphicsStates.peek().update(canvasCosStream.getInternalStream(), 
      brush, container);
      
    ContentStreamOperators.arcPath(canvasCosStream.getInternalStream(), x, y, 
      horizontalRadius, verticalRadius, startDegree, 
      sweepDegree, degree, 2, false);
    
    if (pen != null && brush != null)
      ContentStreamOperators.fillAndStrokePath(canvasCosStream.getInternalStream());
    else if (pen != null)
      ContentStreamOperators.strokePath(canvasCosStream.getInternalStream());
    else
      ContentStreamOperators.fillPath(canvasCosStream.getInternalStream());   
  }	
  
  // cloud methods
  class CloudPoint
  {
    public double pointX;
    public double pointY;
    /**
     * Holds the normalized end angle minus sweepDegree after the first pass in drawCloud; the
     * second pass replaces it with the sweep.
     */
    public double sweepAngle;
    /**
     * Start angle in degrees within [0, 360) after the first pass.
     */
    public double startAngle;
  
    public CloudPoint(double x, double y)
    {
      pointX = x;
      pointY = y;
    }
  }
    
  /**
   * Maps an angle in degrees into [0, 360). Example: -60 becomes 300 and 420 becomes 60. NaN comes
   * back unchanged.
   */
  private static double normalizeAngle(double angle)
  {
    while (angle >= 360)
      angle -= 360;
    
    while (angle < 0)
      angle += 360;
    
    return angle;
  }
    
  /**
   * Treats two neighbouring cloud points as centres of circles of the same radius and returns, in
   * radians, the angles where the outline arcs meet. temp is half the centre distance over the
   * radius. It is clamped to [-1, 1] because Math.acos returns NaN outside that range, which
   * happens when centres are more than two radii apart. Example: centres (0,0) and (10,0) with
   * radius 10 give temp 0.5, angle 0 and offset π/3, so the result is {-π/3, 4π/3}.
   */
  private static double[] computeArcAngles(
    CloudPoint startPoint, CloudPoint endPoint, double radius) {
    double deltaX = endPoint.pointX - startPoint.pointX;
    double deltaY = endPoint.pointY - startPoint.pointY;
    
    double temp =  (0.5 * Math.sqrt(deltaX * deltaX + deltaY * deltaY)) / radius;
    
    if (temp < -1)
      temp = -1;
      
    if (temp > 1)
      temp = 1;
      
    double angle = Math.atan2(deltaY, deltaX);
    double angleOffset = Math.acos(temp);
    
    double[] angles = {
      angle - angleOffset,
      Math.PI + angle + angleOffset};
    
    return angles;
  }
    
  /**
   * Draws a cloud shape along the specified points. The brush fills the 
   * shape and the pen draws the arc segments which form its outline.
   * @param pen PDFPen instance, which contains pen settings like color, width, etc.
   * @param brush PDFBrush instance, which contains brush settings like color, etc.
   * @param points Points of the cloud shape
   * @param radius Radius of an arc segment of the cloud shape
   * @param sweepDegree Angle adjustment of the arc segments, limited to 0 - 90
   * @param evenSpace If true, space between points is calculated evenly
   */
  public void drawCloud(PDFPen pen, PDFBrush brush, 
    PDFPoint[] points, double radius, double sweepDegree, 
    boolean evenSpace) {
    if (pen == null && brush == null)
      return;
    
    // Clamps sweepDegree to 0..90 as stated in the doc comment.
    if (sweepDegree < 0)
      sweepDegree = 0.0;
    
    if (sweepDegree > 90.0)
      sweepDegree = 90.0;
    
    graphicsStates.peek().update(canvasCosStream.getInternalStream(), 
      pen, container);
    graphicsStates.peek().update(canvasCosStream.getInternalStream(), 
      brush, container);
      
    ArrayList<CloudPoint> cloudPoints = new ArrayList<CloudPoint>();
    
    // Nominal distance between arc centres is five sixths of the diameter, so neighbouring circles
    // of positive radius overlap. Example: radius 6 gives 10.
    double pointSpace = 2.0 * radius * 5.0 / 6.0;
    
    // Starts from the last point so that the closing edge, from the last point back to the first,
    // is handled first and the outline is closed. An empty array throws
    // ArrayIndexOutOfBoundsException here.
    PDFPoint nextPoint, currentPoint = points[points.length - 1];
    for (int pointIndex = 0; pointIndex < points.length; 
      pointIndex++) {
      nextPoint = points[pointIndex];
      
      double deltaX = nextPoint.getX() - currentPoint.getX();
      double deltaY = nextPoint.getY() - currentPoint.getY();
      
      double length = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
      
      // A segment of zero length divides by zero and gives a NaN direction, but the loop below
      // then adds no points for it.
      deltaX /= length;
      deltaY /= length;
      
      double realPointSpace = pointSpace; 
      
      if (evenSpace) {
        // Rounds the number of spacings to the nearest whole number, at least one, and spreads
        // them evenly over the segment. Example: length 35 and spacing 10 give 4 spacings of 8.75.
        int lengthCount = (int)(length / pointSpace + 0.5);
        
        if (lengthCount < 1)
          lengthCount = 1;
        
        realPointSpace = length / (double)lengthCount;
      }
      
      // Skips a point that would fall within a tenth of a spacing of the segment end, because the
      // end is the next segment's first point. Example: length 35 and spacing 10 give points at 0,
      // 10, 20 and 30.
      for (double x = 0; x + realPointSpace * 0.1 < length; x += realPointSpace)
        cloudPoints.add(new CloudPoint(
          currentPoint.getX() + x * deltaX,
          currentPoint.getY() + x * deltaY));
      
      currentPoint = nextPoint;
    }
    
    // Pairing starts with the last and first cloud points, so every point is current once and next
    // once. If no cloud points were produced, for example when all points coincide, get(-1) throws
    // IndexOutOfBoundsException.
    CloudPoint currentCloudPoint = null, nextCloudPoint = 
      cloudPoints.get(cloudPoints.size() - 1);
    
    // calculate arcs for drawing
    for (int arcIndex = 0; arcIndex < cloudPoints.size(); 
      arcIndex++) {
      currentCloudPoint = nextCloudPoint;
      nextCloudPoint = cloudPoints.get(arcIndex);
      
      double[] angles = 
        computeArcAngles(currentCloudPoint, nextCloudPoint, radius);
      
      currentCloudPoint.startAngle = angles[0];
      nextCloudPoint.sweepAngle = angles[1];
      
      // Converts radians to degrees in [0, 360). Subtracting sweepDegree from the stored end angle
      // lengthens the sweep worked out in the next loop by the same amount.
      currentCloudPoint.startAngle = normalizeAngle(
        currentCloudPoint.startAngle * 180.0 / Math.PI);
      nextCloudPoint.sweepAngle = normalizeAngle(
        nextCloudPoint.sweepAngle * 180.0 / Math.PI) - sweepDegree;
    }
    
    // Must run only after the loop above has set both angles on every point. The sweep is start
    // minus stored end, wrapped into [0, 360). Example: start 300 and end 240 give 60; start 10
    // and end 250 give -240 + 360 = 120.
    for (int arcIndex = 0; arcIndex < cloudPoints.size(); 
      arcIndex++) {
      currentCloudPoint = cloudPoints.get(arcIndex);
      
      currentCloudPoint.sweepAngle = 
        currentCloudPoint.startAngle - currentCloudPoint.sweepAngle;
      
      if (currentCloudPoint.sweepAngle < 0.0)
        currentCloudPoint.sweepAngle = 360.0 + currentCloudPoint.sweepAngle;
    }
    
    // draw with brush
    if (brush != null) {
      // All arcs form one closed subpath, filled through drawPath with the non-zero winding rule.
      // The last addArc argument is false only for the first arc.
      PDFPath path = new PDFPath();
      
      for (int arcIndex = 0; arcIndex < cloudPoints.size(); 
        arcIndex++)
        path.addArc(cloudPoints.get(arcIndex).pointX - radius,
          cloudPoints.get(arcIndex).pointY - radius,
          2.0 * radius,
          2.0 * radius,
          360.0 - cloudPoints.get(arcIndex).startAngle, 
          cloudPoints.get(arcIndex).sweepAngle, 
          (arcIndex > 0) ? true : false);
      
      path.closeSubpath();
        
      drawPath(brush, path);
    }
    
    // draw with pen
    if (pen != null) {
      // draw as closed path if arcs don't merge
      if (sweepDegree < 0.01) {
        PDFPath path = new PDFPath();
        
        for (int arcIndex = 0; arcIndex < cloudPoints.size(); 
          arcIndex++)
          path.addArc(cloudPoints.get(arcIndex).pointX - radius,
            cloudPoints.get(arcIndex).pointY - radius,
            2.0 * radius,
            2.0 * radius,
            360.0 - cloudPoints.get(arcIndex).startAngle, 
            cloudPoints.get(arcIndex).sweepAngle, 
            (arcIndex > 0) ? true : false);
        
        path.closeSubpath();
        
        drawPath(pen, path);
      }
      else {
        // draw arcs
        for (int arcIndex = 0; arcIndex < cloudPoints.size(); 
          arcIndex++)
          drawArc(pen,
            cloudPoints.get(arcIndex).pointX - radius,
            cloudPoints.get(arcIndex).pointY - radius,
            2.0 * radius,
            2.0 * radius,
            360.0 - cloudPoints.get(arcIndex).startAngle - sweepDegree, 
            cloudPoints.get(arcIndex).sweepAngle);
      }
    }
  }
  
  /**
   * Draws Bezier curve on the canvas.
   * @param pen PDFPen instance, which contains pen settings like color, width, etc.
   * @param startPoint First point of the Bezier curve
   * @param controlPoint1 Second point of the Bezier curve
   * @param controlPoint2 Third point of the Bezier curve
   * @param endPoint Fourth point of the Bezier curve
   */
  public void drawBezier(PDFPen pen, PDFPoint startPoint, 
    PDFPoint controlPoint1, PDFPoint controlPoint2, 
    PDFPoint endPoint) {
    
    drawBezier(pen, startPoint.getX(), startPoint.getY(), 
      controlPoint1.getX(), controlPoint1.getY(), controlPoint2.getX(), 
      controlPoint2.getY(), endPoint.getX(), endPoint.getY());
  }
  
  /**
   * Draws Bezier curve on the canvas.
   * @param pen PDFPen instance, which contains pen settings like color, width, etc.
   * @param fromX x coordinate of the start point
   * @param fromY y coordinate of the start point
   * @param controlX1 x coordinate of the first control point
   * @param controlY1 y coordinate of the first control point
   * @param controlX2 x coordinate of the second control point
   * @param controlY2 y coordinate of the second control point
   * @param toX x coordinate of the end point
   * @param toY y coordinate of the end point
   */
  public void drawBezier(PDFPen pen, double fromX, double fromY, 
    double controlX1, double controlY1, double controlX2, 
    double controlY2, double toX, double toY) {
    // A null pen writes nothing.
    if (pen == null)
      return;
    
    graphicsStates.peek().update(canvasCosStream.getInternalStream(), 
      pen, container);
      
    ContentStreamOperators.moveAndCurveTo(canvasCosStream.getInternalStream(), 
      fromX, fromY, controlX1, controlY1, controlX2, controlY2, toX, toY);
    
    ContentStreamOperators.strokePath(canvasCosStream.getInternalStream());
  }
    
  /**
   * Draws the shading to the canvas.
   * @param shading The shading to be painted
   */
  public void drawShading(PDFShading shading) {
    if (shading == null)
      throw new IllegalArgumentException("shading cannot be null.");
    
    // Painted through a shading resource name; the tracked graphics state is left unchanged.
    String shadingName = container.getShadingResourceName(shading);
    
    ContentStreamOperators.paintShading(canvasCosStream.getInternalStream(),
      shadingName);
  }
    
  // drawing form XObject
    
  /**
   * Draws form XObject on the canvas without flipping.
   * @param formXObject XObject object that will be drawn
   * @param x x coordinate
   * @param y y coordinate
   * @param width Desired width of the XObject on the canvas.
   * @param height Desired height of the XObject on the canvas.
   */
  public void drawFormXObject(PDFFormXObject formXObject, double x, double y, 
    double width, double height) {
    drawFormXObject(formXObject, x, y, width, height, 0.0, 
      PDFFlipDirection.NO_FLIP);
  }
  
  /**
   * Draws form XObject on the canvas without flipping.
   * @param formXObject XObject object that will be drawn
   * @param x x coordinate
   * @param y y coordinate
   * @param width Desired width of the XObject on the canvas.
   * @param height Desired height of the XObject on the canvas.
   * @param degree Rotation in degrees
   */
  public void drawFormXObject(PDFFormXObject formXObject, double x, double y, 
    double width, double height, double degree) {
    drawFormXObject(formXObject, x, y, width, height, degree, 
      PDFFlipDirection.NO_FLIP);
  }
    
  /**
   * Draws form XObject on the canvas.
   * @param formXObject XObject object that will be drawn
   * @param x x coordinate
   * @param y y coordinate
   * @param width Desired width of the XObject on the canvas.
   * @param height Desired height of the XObject on the canvas.
   * @param flipDirection Flip direction
   */
  public void drawFormXObject(PDFFormXObject formXObject, double x, double y, 
    double width, double height, PDFFlipDirection flipDirection) {
    drawFormXObject(formXObject, x, y, width, height, 0.0, flipDirection);
  }
    
  /**
   * Draws form XObject on the canvas.
   * @param formXObject XObject object that will be drawn
   * @param x x coordinate
   * @param y y coordinate
   * @param width Desired width of the XObject on the canvas.
   * @param height Desired height of the XObject on the canvas.
   * @param degree Rotation in degrees
   * @param flipDirection Flip direction
   */
  public void drawFormXObject(PDFFormXObject formXObject, double x, double y, 
    double width, double height, double degree, PDFFlipDirection flipDirection) {
    if (formXObject == null)
      throw new IllegalArgumentException("formXObject cannot be null");
    
    // A zero size is rejected. The scale factors are the requested size over the form's own size.
    // Example: a 100×50 form drawn at 200×200 scales by 2 and 4.
    if (width == 0.0)
      throw new IllegalArgumentException("Form XObject width cannot be zero");
    
    if (height == 0.0)
      throw new IllegalArgumentException("Form XObject height cannot be zero");
        
    PDFSvgDrawing svgDrawing = (formXObject instanceof PDFSvgDrawing) ? 
      (PDFSvgDrawing)formXObject : null;
    
    // An SVG drawing is rendered on its first draw only; isRendered prevents a second render.
    if (svgDrawing != null && (svgDrawing.isRendered() == false))
      svgDrawing.renderSvgDrawing();
    
    String formXObjectResourceName = container.
      getXObjectResourceName(formXObject.getContentStreamContainer());
    
    // A flip direction containing the VERTICAL_FLIP bits gives -1, anything else 1. Both flips can
    // be set at once.
    int verticalFlip = ((flipDirection.getValue() & 
      PDFFlipDirection.VERTICAL_FLIP.getValue()) == 
      PDFFlipDirection.VERTICAL_FLIP.getValue()) ? -1 : 1; 
    
    int horizontalFlip = ((flipDirection.getValue() & 
      PDFFlipDirection.HORIZONTAL_FLIP.getValue()) == 
      PDFFlipDirection.HORIZONTAL_FLIP.getValue()) ? -1 : 1;
    
    boolean endMarkedContentSequence = false;
    
    // Only a structure element without children is wrapped in marked content here.
    if (formXObject.getStructureElement() != null && 
      formXObject.getStructureElement().getChildren() == null) {
      // wrap the drawing in a marked content sequence of the structure element
      this.beginStructureElement(formXObject.getStructureElement());
      endMarkedContentSequence = true;
    }
    
    // draw form xobject
    ContentStreamOperators.drawXObject(canvasCosStream.getInternalStream(),
      formXObjectResourceName, x, y, width, height, degree, 
      width / formXObject.getWidth(), 
      height / formXObject.getHeight(), 
      verticalFlip, horizontalFlip, 
      (formXObject instanceof PDFPageContent) ? true : false);
    
    // close marked content sequence
    if (endMarkedContentSequence == true)
      this.endStructureElement();
  }
  
  // drawing image
  
  /**
   * Draws the image onto the canvas.
   * @param image Image object to be rendered
   * @param x x coordinate
   * @param y y coordinate
   * @param width Desired width of the image on the canvas
   * @param height Height of the desired image on the canvas
   * @return Actual width and height of the image on the canvas
   */
  public PDFSize drawImage(PDFImage image, double x, double y, double width, 
    double height) {
    return drawImage(image, x, y, width, height, 0.0);
  }
  
  /**
   * Draws the image onto the canvas.
   * @param image Image object to be rendered
   * @param x x coordinate
   * @param y y coordinate
   * @param width Desired width of the image on the canvas
   * @param height Height of the desired image on the canvas
   * @param degree Rotation in degrees
   * @return Actual width and height of the image on the canvas
   */
  public PDFSize drawImage(PDFImage image, double x, double y, double width, 
    double height, double degree) {
    return drawImage(image, x, y, width, height, degree, 
      PDFFlipDirection.NO_FLIP);
  }
    
  /**
   * Draws the image onto the canvas.
   * @param image Image object to be rendered
   * @param x x coordinate
   * @param y y coordinate
   * @param width Desired width of the image on the canvas
   * @param height Height of the desired image on the canvas
   * @param degree Rotation in degrees
   * @param flipDirection Flip direction
   * @return Actual width and height of the image on the canvas
   */
  public PDFSize drawImage(PDFImage image, double x, double y, double width, 
    double height, double degree, PDFFlipDirection flipDirection) {
    if (image == null)
      throw new IllegalArgumentException("image cannot be null");
    
    // One of width and height may be zero; it is then derived from the other.
    if (width == 0.0 && height == 0.0)
      throw new IllegalArgumentException("Image width and image height cannot be both zero");
        
    PDFSize size = new PDFSize(width, height);    
    // Ratio comes from the logical size. Example: 200×100 gives 2.
    double imageRatio = (double)image.getLogicalWidth() / image.getLogicalHeight(); 
    
    // When both are negative, their absolute values form a box and the image is fitted inside it,
    // keeping its ratio. Example: ratio 2 with -300 × -100 gives 300 / 2 = 150 > 100, so width
    // becomes 200 and the size is 200×100.
    if (width < 0 && height < 0) {
      width = -width;
      height = -height;
      
      size.setWidth(width);
      size.setHeight(height);
      
      if (width / imageRatio > height) {
        width = height * imageRatio;
        size.setWidth(width);
      }
      else {
        height = width / imageRatio;
        size.setHeight(height);
      }
    }
    else if (height <= 0) {
      // Example: width 300 and ratio 2 give height 150.
      height = width / imageRatio;
      size.setHeight(height);
    }
    else if (width <= 0) {
      // Also reached when width is negative and height positive. Example: height 100 and ratio 2
      // give width 200.
      width = height * imageRatio;
      size.setWidth(width);
    }
    
    boolean endMarkedContentSequence = false;
    
    if (image.getStructureElement() != null && 
      image.getStructureElement().getChildren() == null) {
      // wrap the drawing in a marked content sequence of the structure element
      this.beginStructureElement(image.getStructureElement());
      endMarkedContentSequence = true;
    }
        
    // TOP_LEFT images are placed directly. Any other orientation is drawn through a PDFFormXObject
    // built from the image.
    if (image.getOrientation() == PDFImageOrientation.TOP_LEFT) {
      String imageResourceName = container.getXObjectResourceName(image.getCosImage());
      
      int verticalFlip = ((flipDirection.getValue() & 
        PDFFlipDirection.VERTICAL_FLIP.getValue()) == 
        PDFFlipDirection.VERTICAL_FLIP.getValue()) ? -1 : 1;
      
      int horizontalFlip = ((flipDirection.getValue() & 
        PDFFlipDirection.HORIZONTAL_FLIP.getValue()) == 
        PDFFlipDirection.HORIZONTAL_FLIP.getValue()) ? -1 : 1;
      
      // draw image
      ContentStreamOperators.drawXObject(canvasCosStream.getInternalStream(),
        imageResourceName, x, y, width, height, degree, width, 
        height, verticalFlip, horizontalFlip, false);
    }
    else {
      PDFFormXObject imageXObject = new PDFFormXObject(image);
      
      // draw image
      this.drawFormXObject(imageXObject, x, y, width, height, degree, 
        flipDirection);
    }
    
    // close marked content sequence
    if (endMarkedContentSequence == true)
      this.endStructureElement();
    
    // Returns the derived dimensions, not necessarily the ones requested.
    return size;    
  }
  
  // stencil mask
  
  /**
   * Draws the stencil mask onto the canvas.
   * @param stencilMask The stencil mask to be drawn
   * @param brush The brush that paints the mask
   * @param x x coordinate
   * @param y y coordinate
   * @param width Desired width of the mask on the canvas
   * @param height Desired height of the mask on the canvas
   * @return Actual width and height of the mask on the canvas
   */
  public PDFSize drawStencilMask(PDFStencilMask stencilMask, PDFBrush brush,
    double x, double y, double width, double height) {
    return drawStencilMask(stencilMask, brush, x, y, width, height, 0.0);
  }
  
  /**
   * Draws the stencil mask onto the canvas.
   * @param stencilMask The stencil mask to be drawn
   * @param brush The brush that paints the mask
   * @param x x coordinate
   * @param y y coordinate
   * @param width Desired width of the mask on the canvas
   * @param height Desired height of the mask on the canvas
   * @param degree Rotation in degrees
   * @return Actual width and height of the mask on the canvas
   */
  public PDFSize drawStencilMask(PDFStencilMask stencilMask, PDFBrush brush, 
    double x, double y, double width, double height, double degree) {
    return drawStencilMask(stencilMask, brush, x, y, width, height, degree, 
      PDFFlipDirection.NO_FLIP);
  }
    
  /**
   * Draws the stencil mask onto the canvas.
   * @param stencilMask The stencil mask to be drawn
   * @param brush The brush that paints the mask
   * @param x x coordinate
   * @param y y coordinate
   * @param width Desired width of the mask on the canvas
   * @param height Desired height of the mask on the canvas
   * @param degree Rotation in degrees
   * @param flipDirection Flip direction
   * @return Actual width and height of the mask on the canvas
   */
  public PDFSize drawStencilMask(PDFStencilMask stencilMask, PDFBrush brush, 
    double x, double y, double width, double height, double degree, 
    PDFFlipDirection flipDirection) {
    if (stencilMask == null)
      throw new IllegalArgumentException("stencilMask cannot be null");
    
    // A brush without a color is rejected with the same message as a null brush.
    if (brush == null || brush.getColor() == null)
      throw new IllegalArgumentException("brush cannot be null");
    
    if (width == 0.0 && height == 0.0)
      throw new IllegalArgumentException("Stencil mask width and stencil mask heigt cannot be both zero");
        
    PDFCosStream stencilCosStream = 
      (PDFCosStream)stencilMask.getMaskObject();
    
    String stencilMaskResourceName = container.getXObjectResourceName(
      stencilCosStream);
    
    // An absent Width or Height reads as 0, which makes the ratio NaN or infinite whenever a
    // dimension has to be derived.
    double stencilWidth = stencilCosStream.getAsNumber(PDFCosNames.Width, 0);
    double stencilHeight = stencilCosStream.getAsNumber(PDFCosNames.Height, 0);
    
    // Sizing follows the same rules as drawImage.
    PDFSize size = new PDFSize(width, height);    
    double stencilRatio = stencilWidth / stencilHeight; 
    
    if (width < 0 && height < 0) {
      width = -width;
      height = -height;
      
      size.setWidth(width);
      size.setHeight(height);
      
      if (width / stencilRatio > height) {
        width = height * stencilRatio;
        size.setWidth(width);
      }
      else {
        height = width / stencilRatio;
        size.setHeight(height);
      }
    }
    else if (height <= 0) {
      height = width / stencilRatio;
      size.setHeight(height);
    }
    else if (width <= 0) {
      width = height * stencilRatio;
      size.setWidth(width);
    }
    
    int verticalFlip = ((flipDirection.getValue() & 
      PDFFlipDirection.VERTICAL_FLIP.getValue()) == 
      PDFFlipDirection.VERTICAL_FLIP.getValue()) ? -1 : 1;
    
    int horizontalFlip = ((flipDirection.getValue() & 
      PDFFlipDirection.HORIZONTAL_FLIP.getValue()) == 
      PDFFlipDirection.HORIZONTAL_FLIP.getValue()) ? -1 : 1;
    
    // The brush state is written first, so the mask is painted in the brush color.
    graphicsStates.peek().update(canvasCosStream.getInternalStream(), 
      brush, container);
    
    // draw stencil mask
    ContentStreamOperators.drawXObject(canvasCosStream.getInternalStream(),
      stencilMaskResourceName, x, y, width, height, degree, width, height,
      verticalFlip, horizontalFlip, false);
    
    return size;    
  }
  
  // drawing string 
  
  /**
   * Draws the specified text.
   * @param text The text to be drawn
   * @param font The font of the text 
   * @param brush Sets the color of the text
   * @param x x coordinate
   * @param y y coordinate
   */
  public void drawString(String text, PDFFont font, PDFBrush brush, 
    double x, double y) {
    drawString(text, font, brush, x, y, null);
  }
    
  /**
   * Draws the specified text.
   * @param text The text to be drawn
   * @param font The font of the text
   * @param brush Sets the color of the text
   * @param x x coordinate
   * @param y y coordinate
   * @param structureElement Structure element the text belongs to
   */
  public void drawString(String text, PDFFont font, PDFBrush brush, 
    double x, double y, PDFStructureElement structureElement) {
    PDFStringAppearanceOptions stringAppearanceOptions = 
      new PDFStringAppearanceOptions(font, null, brush);
    
    PDFStringLayoutOptions stringLayoutOptions = 
      new PDFStringLayoutOptions();
    
    stringLayoutOptions.setX(x);
    stringLayoutOptions.setY(y);
    
    drawString(text, stringAppearanceOptions, stringLayoutOptions, 
      structureElement);
  }
    
  /**
   * Draws the specified text.
   * @param text The text to be drawn
   * @param font The font of the text
   * @param brush Sets the color of the text
   * @param rectangle The rectangle in which the text is laid out
   */
  public void drawString(String text, PDFFont font, PDFBrush brush, 
    PDFDisplayRectangle rectangle) {
    drawString(text, font, brush, rectangle, null);
  }
    
  /**
   * Draws the specified text.
   * @param text The text to be drawn
   * @param font The font of the text
   * @param brush Sets the color of the text
   * @param rectangle The rectangle in which the text is laid out
   * @param structureElement Structure element the text belongs to
   */
  public void drawString(String text, PDFFont font, PDFBrush brush, 
    PDFDisplayRectangle rectangle, PDFStructureElement structureElement) 
    throws IllegalArgumentException {
    if (rectangle == null)
      throw new IllegalArgumentException("rectangle");
    
    PDFStringAppearanceOptions stringAppearanceOptions = 
      new PDFStringAppearanceOptions(font, null, brush);
    
    PDFStringLayoutOptions stringLayoutOptions = 
      new PDFStringLayoutOptions();
    
    // The rectangle's top-left corner becomes the origin. A rectangle width of 0 therefore falls
    // back to single-line drawing.
    stringLayoutOptions.setX(rectangle.getLeft());
    stringLayoutOptions.setY(rectangle.getTop());
    stringLayoutOptions.setWidth(rectangle.getWidth());
    stringLayoutOptions.setHeight(rectangle.getHeight());
    
    drawString(text, stringAppearanceOptions, stringLayoutOptions, 
      structureElement);
  }
    
  /**
   * Draws the specified text.
   * @param text The text to be drawn
   * @param stringAppearanceOptions Font, pen and brush of the text
   * @param stringLayoutOptions Position and layout of the text
   */
  public void drawString(String text, 
    PDFStringAppearanceOptions stringAppearanceOptions, 
    PDFStringLayoutOptions stringLayoutOptions) {
    drawString(text, stringAppearanceOptions, stringLayoutOptions, 
      null);
  }
    
  /**
   * Draws the specified text.
   * @param text The text to be drawn
   * @param stringAppearanceOptions Font, pen and brush of the text
   * @param stringLayoutOptions Position and layout of the text
   * @param structureElement Structure element the text belongs to
   */
  public void drawString(String text, 
    PDFStringAppearanceOptions stringAppearanceOptions, 
    PDFStringLayoutOptions stringLayoutOptions, 
    PDFStructureElement structureElement)
    throws IllegalArgumentException {
    // Null or empty text returns before the option checks, so null options are not reported in
    // that case.
    if (text == null || text.isEmpty()) // return if text is empty
      return;
    
    if (stringAppearanceOptions == null)
      throw new IllegalArgumentException("stringAppearanceOptions");
    
    if (stringLayoutOptions == null)
      throw new IllegalArgumentException("stringlayoutOptions");
    
    // A width of 0 or less draws a single line at a point; a positive width lays the text out with
    // wrapping.
    if (stringLayoutOptions.getWidth() <= 0.0)
      drawTextLine(text, stringAppearanceOptions.getFont(), 
        stringAppearanceOptions.getPen(), 
        stringAppearanceOptions.getBrush(), 
        stringLayoutOptions.getX(), 
        stringLayoutOptions.getXs(), 
        stringLayoutOptions.getY(), 
        stringLayoutOptions.getRotation(), 
        stringLayoutOptions.getHorizontalAlign(), 
        stringLayoutOptions.getVerticalAlign(), 
        stringLayoutOptions.getTextDirection(), 
        structureElement);
    else
      drawTextLayout(text, stringAppearanceOptions, 
        stringLayoutOptions, structureElement);
  }
        
  /**
   * Writes text as one line at a point, or at per-glyph positions when xs is given. Line breaks
   * are not honored: carriage returns are dropped and line feeds become spaces.
   */
  private void drawTextLine(String text, PDFFont font, PDFPen pen, 
    PDFBrush brush, double x, double[] xs, double y, double rotation, 
    PDFStringHorizontalAlign horizontalAlign, 
    PDFStringVerticalAlign verticalAlign, 
    PDFTextDirection textDirection, PDFStructureElement structureElement) {
    if (font == null)
      return;
    
    // With explicit positions, alignment is forced to LEFT and the line starts at xs[0].
    if (xs != null && xs.length > 0)
      horizontalAlign = PDFStringHorizontalAlign.LEFT;
    
    if ((pen != null) || (brush != null)) {
      graphicsStates.peek().update(canvasCosStream.getInternalStream(), 
        pen, container);
      graphicsStates.peek().update(canvasCosStream.getInternalStream(), 
        brush, container);
    }
    
    // Example: "a\r\nb" becomes "a b".
    text = text.replace("\r", "").replace("\n", " ");
    TextLine textLine = TextLine.create(text, font, textDirection);
    
    String fontResourceName = container.getFontResourceName(font);
            
    PDFTrueTypeFont trueTypeFont = (font instanceof PDFTrueTypeFont) ? 
      (PDFTrueTypeFont)font : null;
    
    if (trueTypeFont != null) {
      // pass parsed font data to the font
      PDFCosObject otfCosObject = font.getCosFont().get(PDFCustomCosNames.TrueTypeParser); 
      
      OtfFontCosDelegate otfFontCosDelegate = (otfCosObject instanceof OtfFontCosDelegate) ? 
        (OtfFontCosDelegate)otfCosObject : null;
      if (otfFontCosDelegate != null) {
        trueTypeFont.setOtfFont((otfFontCosDelegate.getFontData() instanceof OtfFont) ? 
          (OtfFont)otfFontCosDelegate.getFontData() : null);
      }
    }
    
    // register the characters used by the text
    font.setUsedChars(text);
    
    // pass parsed font data to the font
    PDFCosObject otfCosObject2 = font.getCosFont().get(PDFCustomCosNames.TrueTypeParser); 
    
    OtfFontCosDelegate otfFontCosDelegate2 = (otfCosObject2 instanceof OtfFontCosDelegate) ? 
      (OtfFontCosDelegate)otfCosObject2 : null;
    if (otfFontCosDelegate2 != null) {
      font.setData(otfFontCosDelegate2.getFontData());
    }
    
    font.setUsedChars(text);
        
    // determine the rendering mode of text, so "fill" or "stroke"
    int renderMode = font.getTextRenderingMode().getValue();
    
    if (renderMode == -1) {
      // determine default rendering mode
      renderMode = FontNameMatcher.getDefaultRenderingMode(pen, brush);
    }
        
    if (structureElement != null)
      this.beginStructureElement(structureElement);
    
    // Width is measured before alignment and is also the length of the underline and strikethrough
    // lines.
    double width = textLine.measure(xs, true);  // measure width of string
    
    if (xs != null && xs.length > 0) {
      x = xs[0];
    }
    
    // change pointX and pointY when text needs alignment
    double[] p = {x, y};
    FontNameMatcher.alignTextPoint(width, font, horizontalAlign, 
      verticalAlign, p, rotation);
    
    // write string
    textLine.write(canvasCosStream.getInternalStream(), workBuffer, workBuffer2, 
      fontResourceName, PDFTextRenderingMode.fromValue(renderMode), p[0], xs, 
      p[1], rotation);
    
    if (structureElement != null) 
      this.endStructureElement();
    
    // write underline/strikethrough line if needed
    if (font.isUnderline() || font.isStrikethrough()) {
      // Decorations are tagged as an artifact only when the text itself is tagged.
      if (structureElement != null)
        this.beginArtifactMarkedContent();
      
      // select line size				
      double iWidth = font.measureString("i");
      double lWidth = font.measureString("m");
      double lineWidth;
      
      // Line thickness comes from the font's own glyph widths: a tenth of the width of "i" when
      // "i" and "m" are equally wide, otherwise a third. Example: "i" 3 and "m" 9 give 1.0 and a
      // pen width of 0.75.
      if (iWidth == lWidth)
        lineWidth = iWidth / 10;
      else
        lineWidth = iWidth / 3;
      
      PDFPen linePen = new PDFPen(brush != null ? brush.getColor() : pen.getColor(), lineWidth * 0.75);
      
      // The underline sits lineWidth below the aligned baseline point (x, y) and runs for the
      // measured width. Both ends are rotated about (x, y) by the text rotation.
      x = p[0];
      y = p[1];
      
      if (font.isUnderline()) {
        // calculate start and end points here
        double[] p1 = {x, y + lineWidth};  // start point
        double[] p2 = {p1[0] + width, y + lineWidth};  // end point
        
        // calculate rotated lines
        ContentStreamOperators.rotatePoint(x, y, p1[0], p1[1], 
          rotation, p1, 0);
        
        ContentStreamOperators.rotatePoint(x, y, p2[0], p2[1], 
          rotation, p2, 0);
        
        drawLine(linePen, p1[0], p1[1], p2[0], p2[1]);
      }
      
      if (font.isStrikethrough()) {
        // calculate start and end points here
        double[] p1 = {x, y};  // start point
        double[] p2 = {p1[0] + width, y};  // end point
        
        // A strikethrough offset of 0 means none is set. Half the absolute font height, adjusted
        // by lineWidth, is used instead.
        if (font.getStrikethroughOffset() == 0) {
          double fontHeight = font.getAbsoluteHeight();
          
          p1[1] = p1[1] - fontHeight / 2 + lineWidth;
          p2[1] = p2[1] - fontHeight / 2 + lineWidth;
        }
        else {
          p1[1] -= font.getStrikethroughOffset();
          p2[1] -= font.getStrikethroughOffset();
        }
        
        // calculate rotated lines
        ContentStreamOperators.rotatePoint(x, y, p1[0], p1[1], 
          rotation, p1, 0);
        
        ContentStreamOperators.rotatePoint(x, y, p2[0], p2[1], 
          rotation, p2, 0);
        
        drawLine(linePen, p1[0], p1[1], p2[0], p2[1]);
      }
      
      if (structureElement != null)
        this.endMarkedContent();
    }
  }
        
  /**
   * Lays the text out into lines within the width of stringLayoutOptions and writes every line in
   * one text object with a single font selection. The position of each line is stored in list as
   * three entries, x, y and width, for the decoration pass that follows the text object.
   */
  private void drawTextLayout(String theText, 
    PDFStringAppearanceOptions stringAppearanceOptions, 
    PDFStringLayoutOptions stringLayoutOptions, 
    PDFStructureElement structureElement) {		
    if ((stringAppearanceOptions.getPen() != null && stringAppearanceOptions.getPen().getColor() != null) 
      || (stringAppearanceOptions.getBrush() != null && stringAppearanceOptions.getBrush().getColor() != null)) {
      graphicsStates.peek().update(canvasCosStream.getInternalStream(), 
        stringAppearanceOptions.getPen(), container);
      graphicsStates.peek().update(canvasCosStream.getInternalStream(), 
        stringAppearanceOptions.getBrush(), container);
    }
    
    String fontResourceName = container.getFontResourceName(stringAppearanceOptions.getFont());
    
    PDFTrueTypeFont trueTypeFont = (stringAppearanceOptions.getFont() instanceof PDFTrueTypeFont) ? 
      (PDFTrueTypeFont)stringAppearanceOptions.getFont() : null; 
    
    if (trueTypeFont != null) {
      // pass parsed font data to the font
      PDFCosObject otfCosObject = 
        stringAppearanceOptions.getFont().getCosFont().get(PDFCustomCosNames.TrueTypeParser); 
      
      if (otfCosObject != null) {
        trueTypeFont.setOtfFont((OtfFont)((OtfFontCosDelegate)otfCosObject).getFontData());
      }
    }
    
    // register the characters used by the text
    if (stringAppearanceOptions.getFont() != null)
      stringAppearanceOptions.getFont().setUsedChars(theText);
    
    // determine the rendering mode of text, so "fill" or "stroke"
    int renderMode = stringAppearanceOptions.getFont().getTextRenderingMode().getValue();
    
    if (renderMode == PDFTextRenderingMode.DEFAULT.getValue()) {
      // determine default rendering mode
      renderMode = FontNameMatcher.getDefaultRenderingMode(stringAppearanceOptions.getPen(), 
        stringAppearanceOptions.getBrush());
    }
    
    // apply automatic text formatting
    TextLine textLine = TextLine.create(theText, stringAppearanceOptions.getFont(), 
      stringLayoutOptions.getTextDirection());
    
    PDFTextLineCollection lines = textLine.splitLines(stringLayoutOptions);
    
    // apply different alignment options
    double[] size = new double[1];
    // size[0] is an out value set by alignLines. It shifts the text origin along the rotated y
    // axis and is the y of the first recorded line.
    size[0] = 0;
    
    PDFTextLineCollection alignedLines = 
      FontNameMatcher.alignLines(lines, stringAppearanceOptions, 
        stringLayoutOptions, size);
    
    // Returns when alignment leaves no lines, so no text object and no structure element marked
    // content are written.
    if (alignedLines.isEmpty())
      return;
    
    double px = stringLayoutOptions.getX();
    double py = stringLayoutOptions.getY();
    
    ArrayList<Double> list = new ArrayList<Double>();
    
    // text origin
    double[] p = {stringLayoutOptions.getX(), 
      stringLayoutOptions.getY()};
    
    FontNameMatcher.offsetPoint(p, 0.0, size[0], 
      stringLayoutOptions.getRotation());
    
    if (structureElement != null)
      this.beginStructureElement(structureElement);
    
    double prevPx2 = 0.0;
    double prevLineHeight = 0.0;
    
    double py2 = size[0];
    
    // begin text mode
    ContentStreamOperators.beginText(canvasCosStream.getInternalStream(), 
      renderMode, stringAppearanceOptions.getFont().getCharacterSpacing(), 
      stringAppearanceOptions.getFont().getHorizontalScaling(), 
      p[0], p[1], stringLayoutOptions.getRotation());
    
    // set font and size
    ContentStreamOperators.setFont(canvasCosStream.getInternalStream(), 
      fontResourceName, stringAppearanceOptions.getFont().getSize());
    
    for (int lineIndex = 0; lineIndex < alignedLines.size(); lineIndex++) {
      LayoutLine alignedLine = (LayoutLine)alignedLines.get(lineIndex);
      boolean justifiedEnd = alignedLine.isJustifiedEnd();
      
      // write string
      double px2 = 0.0;
      double alignedLineWidth = alignedLine.getWidth();
      
      if (stringLayoutOptions.getHorizontalAlign() == 
        PDFStringHorizontalAlign.LEFT)  // left align
        px2 = 0.0;
      else if (stringLayoutOptions.getHorizontalAlign() == 
        PDFStringHorizontalAlign.CENTER)  // center align
        px2 = (stringLayoutOptions.getWidth() - alignedLineWidth) / 2.0;
      else if (stringLayoutOptions.getHorizontalAlign() == 
        PDFStringHorizontalAlign.RIGHT)  // right align
        px2 = stringLayoutOptions.getWidth() - alignedLineWidth;
      else if (stringLayoutOptions.getHorizontalAlign() == 
        PDFStringHorizontalAlign.JUSTIFIED) {  // justified
        // Justified left-to-right text keeps px2 at 0. Only right-to-left text right-aligns its
        // last line and lines that cannot be justified.
        if (stringLayoutOptions.getTextDirection() == PDFTextDirection.RIGHT_TO_LEFT) {
          // right alignment for the last line or lines that cannot be justified
          if (justifiedEnd == true 
            || lineIndex == alignedLines.size() - 1
            || !alignedLines.get(lineIndex).canJustify())
            px2 = stringLayoutOptions.getWidth() - alignedLineWidth;
        }
      }
      
      ContentStreamOperators.moveText(canvasCosStream.getInternalStream(), 
        px2 - prevPx2, -prevLineHeight);
      
      double characterSpaceExtra = 0.0;
      
      // Justified lines other than the last and those ending a justified run receive the full
      // layout width as characterSpaceExtra; other lines receive 0.
      if (stringLayoutOptions.getHorizontalAlign() == 
        PDFStringHorizontalAlign.JUSTIFIED && justifiedEnd == false 
        && lineIndex != alignedLines.size() - 1)
        characterSpaceExtra = stringLayoutOptions.getWidth(); 
      
      alignedLine.write(canvasCosStream.getInternalStream(), 
        workBuffer, workBuffer2, characterSpaceExtra);
            
      // update line's layout properties
      list.add(px + px2);
      list.add(py + py2);
      list.add(alignedLineWidth);
      
      prevLineHeight = stringAppearanceOptions.getFont().getHeight() + 
        stringLayoutOptions.getLineSpacingAdjustment();
      
      prevPx2 = px2;
      py2 += prevLineHeight; 
    }
    
    ContentStreamOperators.endText(canvasCosStream.getInternalStream());
    
    if (structureElement != null) 
      this.endStructureElement();
    
    // write underline/strikethrough line if needed
    if (stringAppearanceOptions.getFont().isUnderline() 
      || stringAppearanceOptions.getFont().isStrikethrough()) {
      
      if (structureElement != null)
        this.beginArtifactMarkedContent();
      
      // select line size				
      double iWidth = stringAppearanceOptions.getFont().measureString("i");
      double lWidth = stringAppearanceOptions.getFont().measureString("m");
      double lineWidth;
      
      // Uses the same "i"/"m" thickness rule as drawTextLine; the pen here takes the full
      // lineWidth.
      if (iWidth == lWidth)
        lineWidth = iWidth / 10;
      else
        lineWidth = iWidth / 3;
            
      PDFPen linePen = new PDFPen(stringAppearanceOptions.getBrush() != null ? stringAppearanceOptions.getBrush().getColor() : stringAppearanceOptions.getPen().getColor(), 
        lineWidth);
      
      // draw underlines/strikethrough lines here
      for (int lineIndex = 0; lineIndex < list.size(); lineIndex += 3) {
        if (stringAppearanceOptions.getFont().isUnderline()) {
          // calculate start and end points here
          double[] p1 = {list.get(lineIndex), list.get(lineIndex + 1) + lineWidth, 
            list.get(lineIndex) + list.get(lineIndex + 2), 
            list.get(lineIndex + 1) + lineWidth};  // start, end point
          
          // calculate rotated lines
          ContentStreamOperators.rotatePoint(stringLayoutOptions.getX(), 
            stringLayoutOptions.getY(), p1[0], p1[1], 
            stringLayoutOptions.getRotation(), p1, 0);
          
          ContentStreamOperators.rotatePoint(stringLayoutOptions.getX(), 
            stringLayoutOptions.getY(), p1[2], p1[3], 
            stringLayoutOptions.getRotation(), p1, 2);
          
          drawLine(linePen, p1[0], p1[1], p1[2], p1[3]);
        }
        
        if (stringAppearanceOptions.getFont().isStrikethrough()) {
          // calculate start and end points here
          double[] p1 = {list.get(lineIndex), 
            list.get(lineIndex + 1) - stringAppearanceOptions.getFont().getAbsoluteHeight() / 2.0, 
            list.get(lineIndex) + list.get(lineIndex + 2), 
            list.get(lineIndex + 1) - stringAppearanceOptions.getFont().getAbsoluteHeight() / 2.0};
          
          // calculate rotated points
          ContentStreamOperators.rotatePoint(stringLayoutOptions.getX(), 
            stringLayoutOptions.getY(), p1[0], p1[1], 
            stringLayoutOptions.getRotation(), p1, 0);
          
          ContentStreamOperators.rotatePoint(stringLayoutOptions.getX(), 
            stringLayoutOptions.getY(), p1[2], p1[3], 
            stringLayoutOptions.getRotation(), p1, 2);
          
          drawLine(linePen, p1[0], p1[1], p1[2], p1[3]);
        }
      }
      
      if (structureElement != null)
        this.endMarkedContent();
    }    
  }
  
  // extended graphics state handling
  public void setExtendedGraphicState(PDFExtendedGraphicState extGState) 
  {
    // Not recorded in the tracked graphics state. What it sets lasts only until the next
    // restoreGraphicsState.
    String extGStateResourceName = 
      container.getExtGStateResourceName(extGState);
    
    ContentStreamOperators.setExtGState(canvasCosStream.getInternalStream(),
      extGStateResourceName);
  }
	    
  // clipping handling
  
  /**
   * Clips the canvas with the specified path.
   * @param path PDFPath instance, which contains path data
   */
  public void setClip(PDFPath path) {
    setClip(path, PDFFillMode.NON_ZERO_WINDING);
  }
  
  /**
   * Clips the canvas with the specified path.
   * @param path The path to be clipped
   * @param fillMode Fill mode of the path
   */
  public void setClip(PDFPath path, PDFFillMode fillMode)
  {
    if (path == null)
      throw new IllegalArgumentException("path cannot be null.");
    
    path.getStream().writeTo(canvasCosStream.getInternalStream());
    
    // A clip can only shrink. Wrap it in saveGraphicsState and restoreGraphicsState to undo it.
    if (fillMode == PDFFillMode.NON_ZERO_WINDING)
      ContentStreamOperators.clipNonZero(canvasCosStream.getInternalStream());
    else
      ContentStreamOperators.clipEvenOdd(canvasCosStream.getInternalStream());
  }
  
	// drawing formatted content
  
  /**
   * Draws the formatted content.
   * @param formattedContent PDFFormattedContent instance, which contains the
   * formatted content
   * @param x x coordinate
   * @param y y coordinate
   */
  public void drawFormattedContent(PDFFormattedContent formattedContent, 
    double x, double y) {
    drawFormattedContent(formattedContent, x, y, 0.0);
  }
    
  /**
   * Draws the formatted content.
   * @param formattedContent PDFFormattedContent instance, which contains the
   * formatted content
   * @param x x coordinate
   * @param y y coordinate
   * @param degree Rotation in degrees
   */
  public void drawFormattedContent(PDFFormattedContent formattedContent, 
    double x, double y, double degree) {
    drawFormattedContent(formattedContent, x, y, 0.0, 0.0, degree);
  }
    
  /**
   * Draws the formatted content.
   * @param formattedContent PDFFormattedContent instance, which contains the
   * formatted content
   * @param x x coordinate
   * @param y y coordinate
   * @param width Width of the formatted content
   * @param height Height of the formatted content
   */
  public void drawFormattedContent(PDFFormattedContent formattedContent, 
    double x, double y, double width, double height) {
    drawFormattedContent(formattedContent, x, y, width, height, 0.0);
  }
    
  /**
   * Draws the formatted content.
   * @param formattedContent PDFFormattedContent instance, which contains the
   * formatted content
   * @param x x coordinate
   * @param y y coordinate
   * @param width Width of the formatted content
   * @param height Height of the formatted content
   * @param degree Rotation in degrees
   */
  public void drawFormattedContent(PDFFormattedContent formattedContent, 
    double x, double y, double width, double height, double degree)  
    throws IllegalArgumentException {
    if (formattedContent == null)
      throw new IllegalArgumentException("formattedContent");
    
    // Negative sizes are rejected; a width of 0 is allowed.
    if (width < 0.0)
      throw new IllegalArgumentException("width");
    
    if (height < 0.0)
      throw new IllegalArgumentException("height");
    
    if (height == 0.0)
      height = 9999999.0; // treat zero height as unlimited
    
    drawFormattedContentAt(formattedContent, x, y, width, height, degree);
  }
	
  /**
   * Lays out formattedContent for width and draws, inside a saved graphics state, the lines that
   * fit into height. Backgrounds come first, then text, then decorations, so each later layer
   * paints over the earlier ones. Link annotations are created after the state is restored, using
   * x and y + baseline only; degree is not applied to them.
   */
  private void drawFormattedContentAt(PDFFormattedContent 
    formattedContent, double x, double y, double width, double height, 
    double degree) {
    
    FormattedLineCollection lines = 
      formattedContent.layoutLines(width);
    
    // Returns before anything is written when the layout has no height, so no save without a
    // matching restore is left in the stream.
    if (lines.getTotalHeight() <= 0.0)
      return;
    
    // Baseline of the first line. The drawing origin is shifted by it, and link annotations use y
    // + baseline as their reference.
    double baseline = lines.get(0).getBaseline();
    
    // make sure the resources and font dictionaries exist
    PDFCosDictionary resources = container.getContentStreamContainer().
      getAsCosDictionary(PDFCosNames.Resources, null);
    
    // Creates the Resources and Font dictionaries on the container's content stream when they are
    // absent.
    if (resources == null) {
      resources = new PDFCosDictionary();
      container.getContentStreamContainer().
        put(PDFCosNames.Resources, resources);
    }
    
    if (resources.getAsCosDictionary(PDFCosNames.Font, null) == null) {
      PDFCosDictionary fonts = new PDFCosDictionary();
      resources.put(PDFCosNames.Font, fonts);
    }
    
    // create new graphics state
    PDFGraphicsState graphicsState = 
      PDFGraphicsState.Create(graphicsStates.peek());
    
    // The tracked state is pushed together with saveState and popped together with restoreState.
    // Color changes made while drawing are then dropped from both at the end.
    graphicsStates.push(graphicsState);
    
    // create graphics state (new transformation matrix)
    ContentStreamOperators.saveState(canvasCosStream.getInternalStream());
    
    // Translation to (x, y) followed by rotation by degree. It is written through
    // concatenateMatrix in the same element order that multiplyTransform uses. The angle is
    // negated so that, with y down, the content turns counter-clockwise as drawString and
    // rotateTransform do.
    PDFMatrix textCs = new PDFMatrix(1.0, 0.0, 0.0, 1.0, x, y);
    textCs.rotate(-degree);
    
    ContentStreamOperators.concatenateMatrix(canvasCosStream.getInternalStream(), 
      textCs.getM11(), textCs.getM12(), textCs.getM21(), textCs.getM22(), 
      textCs.getTX(), textCs.getTY());
    
    // A second matrix moves the content by the first line's baseline.
    ContentStreamOperators.concatenateMatrix(canvasCosStream.getInternalStream(), 
      1.0, 0.0, 0.0, 1.0, 0, baseline);
    
    // draw the fitting lines
    int linesToDraw = formattedContent.getLinesToDraw(height);
    
    // draw background
    this.beginArtifactMarkedContent();
    
    // When width is 0, backgrounds span formattedContent.getWidth().
    this.drawLineBackgrounds(lines, linesToDraw, 
      (width == 0) ? formattedContent.getWidth() : width);
    
    this.drawBlockBackgrounds(lines, linesToDraw);
    
    this.endMarkedContent();
    
    // draw text blocks
    if (formattedContent.getStructureElement() != null)
      this.beginStructureElement(formattedContent.getStructureElement());
    
    this.drawTextBlocks(lines, linesToDraw, 
      formattedContent.getCurrentWrapWidth());
    
    if (formattedContent.getStructureElement() != null)
      this.endStructureElement();
    
    // draw decorations
    this.beginArtifactMarkedContent();
    
    this.drawDecorations(lines, linesToDraw);
    
    this.endMarkedContent();
    
    // restore graphics state
    ContentStreamOperators.restoreState(canvasCosStream.getInternalStream());
    graphicsStates.pop();		
    
    // create link annotations
    this.createLinkAnnotations(lines, x, y + baseline, linesToDraw, 
      formattedContent.getCurrentWrapWidth(), 
      formattedContent.getStructureElement());
  }
    
  private void drawLineBackgrounds(FormattedLineCollection lines, int linesToDraw, double clipWidth) {
    double totalLineSpacing = 0.0, diffLineSpacing = 0.0;
    double atStartOfParagraph = 0.0;
    
    for (int lineIndex = 0; lineIndex < linesToDraw; lineIndex++) {
      // apply spacing before
      if (lines.get(lineIndex).isParagraphStart() == true) {
        totalLineSpacing += lines.get(lineIndex).getParagraphFormat().getSpacingBefore();
        
        if (lineIndex == 0)
          atStartOfParagraph = lines.get(lineIndex).getHeight();
        else
          atStartOfParagraph = 0.0;
      }
      
      if (lines.get(lineIndex).isParagraphEnd() == true) {
        // apply spacing after here
        totalLineSpacing += lines.get(lineIndex).getParagraphFormat().getSpacingAfter();
        
        // draw background of the paragraph here
        if(lines.get(lineIndex).getParagraphFormat().getBackgroundColor() != null && lines.get(lineIndex).getParagraphFormat().getBackgroundColor().getColor() != null) {
          graphicsStates.peek().update(canvasCosStream.getInternalStream(), 
            lines.get(lineIndex).getParagraphFormat().getBackgroundColor(), container);
          
          ContentStreamOperators.rotatedRectangle(canvasCosStream.getInternalStream(), 
            0.0, totalLineSpacing - lines.get(lineIndex).getParagraphFormat().getBackgroundBaselineOffset(), 
            clipWidth, 
            -(totalLineSpacing - diffLineSpacing + atStartOfParagraph), 
            0.0);
          
          ContentStreamOperators.fillPath(canvasCosStream.getInternalStream());
        }
        
        diffLineSpacing = totalLineSpacing;
      }
      
      // This pass advances by the current line's own height or spacing mode after its background
      // is drawn. The other passes use the next line's values.
      if (lines.get(lineIndex).isParagraphEnd() == true)
        totalLineSpacing += lines.get(lineIndex).getHeight();
      else { // apply line spacing mode here
        switch (lines.get(lineIndex).getParagraphFormat().getLineSpacingMode()) {
          case SINGLE:
            totalLineSpacing += lines.get(lineIndex).getHeight();
            break;
          case EXACT:
            totalLineSpacing += lines.get(lineIndex).getParagraphFormat().getLineSpacing();
            break;
          case MULTIPLE:
            totalLineSpacing += lines.get(lineIndex).getHeight() * lines.get(lineIndex).getParagraphFormat().getLineSpacing();
            break;
          default:
            break;
        }
      }
    }
  }
    
  /**
   * Fills the backgrounds of blocks and their script blocks, walking the lines with the same x and
   * totalLineSpacing bookkeeping as drawTextBlocks.
   */
  private void drawBlockBackgrounds(FormattedLineCollection lines, int linesToDraw) {
    PDFFormattedBlockCollection blocks = null;
    PDFFormattedTextBlock block = null, block2 = null;
    double x = 0.0, lf = 0.0, w = 0.0;
    double totalLineSpacing = 0.0;
    int lineIndex = 0, blockIndex = 0;
    
    for (lineIndex = 0; lineIndex < linesToDraw; lineIndex++) {
      blocks = lines.get(lineIndex).getBlocks();
      x = lines.get(lineIndex).getLeftOffset();
      
      // apply spacing before
      if (lines.get(lineIndex).isParagraphStart() == true)
        totalLineSpacing += lines.get(lineIndex).getParagraphFormat().getSpacingBefore();
      
      for (blockIndex = 0; blockIndex < blocks.size(); blockIndex++) {
        block = (PDFFormattedTextBlock)blocks.get(blockIndex);
        
        // Chooses width the same way as drawTextBlocks: flexible width on justified lines that
        // neither end a paragraph nor end in a line break.
        if (lines.get(lineIndex).getParagraphFormat().getHorizontalAlign() == 
          PDFStringHorizontalAlign.JUSTIFIED && 
          lines.get(lineIndex).isParagraphEnd() == false && 
          lines.get(lineIndex).endsWithLineBreak() == false)
          w = block.getFlexibleWidth();
        else
          w = block.getWidth();
        
        // script width related
        double maxScriptWidth = Math.max(block.getSuperscriptWidth(),
          block.getSubscriptWidth());
        
        // The block's reported width includes its widest script column, which is placed after the
        // block.
        w -= maxScriptWidth; // script widths are not included in the block width
        
        // draw background here
        if(block.getBackgroundColor() != null && block.getBackgroundColor().getColor() != null) {
          graphicsStates.peek().update(canvasCosStream.getInternalStream(), 
            block.getBackgroundColor(), container);
          
          // draw background of the block using brush
          ContentStreamOperators.rotatedRectangle(canvasCosStream.getInternalStream(), 
            x, 
            totalLineSpacing - block.getBackgroundBaselineOffset(), 
            w, 
            -lines.get(lineIndex).getHeight(), 0);
          ContentStreamOperators.fillPath(canvasCosStream.getInternalStream());
        }
        
        // script width related
        x += w;
        
        // Superscript (0) and subscript (1) columns both start at x, directly after the block.
        // Afterwards x moves on by the wider of the two.
        for (int columnIndex = 0; columnIndex < 2; columnIndex++) {
          double scriptWidth = 0;
          ArrayList<?> scriptBlocks = null;
          double scriptHeight = 0.0;
          
          if (columnIndex == 0) {
            scriptBlocks = block.getSuperscript();
            scriptHeight = block.getSuperscriptVerticalOffset();
          }
          else {
            scriptBlocks = block.getSubscript();
            scriptHeight = block.getSubscriptVerticalOffset();
          }
          
          double scriptX = x;
          
          for (int blockIndex2 = 0; blockIndex2 < 
            scriptBlocks.size(); blockIndex2++) {
            block2 = (PDFFormattedTextBlock)scriptBlocks.get(blockIndex2);
            scriptWidth = block2.getWidth();
            
            // draw background here
            if(block2.getBackgroundColor() != null && block2.getBackgroundColor().getColor() != null) {
              graphicsStates.peek().update(canvasCosStream.getInternalStream(), 
                block2.getBackgroundColor(), container);
              
              // draw background of the block using brush
              ContentStreamOperators.rotatedRectangle(canvasCosStream.getInternalStream(),
                scriptX,
                totalLineSpacing - scriptHeight,
                scriptWidth,
                -block2.getAbsoluteHeight(), 0);
              ContentStreamOperators.fillPath(canvasCosStream.getInternalStream());
            }
            
            scriptX += scriptWidth;
          }
        }
        
        x += maxScriptWidth;
      }
      
      // The advance uses the next line's spacing mode and height, plus spacing after when the
      // current line ends a paragraph. It is checked against lines.size(), so a step is still
      // added after the last drawn line. An unknown mode adds 0. Example: next line height 14,
      // MULTIPLE mode with spacing 1.5, gives 21.
      if ((lineIndex + 1) < lines.size()) {
        if (lines.get(lineIndex).isParagraphEnd() == true) {
          // apply spacing after here
          totalLineSpacing += lines.get(lineIndex).getParagraphFormat().getSpacingAfter();
          lf = lines.get(lineIndex + 1).getHeight();
        }
        else {
          switch (lines.get(lineIndex + 1).getParagraphFormat().getLineSpacingMode()) {
            case SINGLE:
              lf = lines.get(lineIndex + 1).getHeight();
              break;
            case EXACT:
              lf = lines.get(lineIndex + 1).getParagraphFormat().getLineSpacing();
              break;
            case MULTIPLE:
              lf = lines.get(lineIndex + 1).getHeight() * lines.get(lineIndex + 1).getParagraphFormat().getLineSpacing();
              break;
            default:
              lf = 0.0;
              break;
          }
        }
        
        totalLineSpacing += lf;
      }
    }
  }
    
  /**
   * Writes the superscript column and then the subscript column of a text block. Each column
   * starts with a move by its vertical offset and ends with a move back by the width it
   * accumulated and that offset. Both columns therefore start at the same x, and when every block
   * advanced, the caller's position is unchanged afterwards.
   */
  private void drawScriptBlocks(PDFFormattedTextBlock textBlock) {
    ArrayList<?> scriptBlocks = null;
    double scriptHeight = 0.0;
    double scriptWidth = 0.0;
    PDFFormattedTextBlock block = null;
    
    for (int columnIndex = 0; columnIndex < 2; columnIndex++) {
      scriptHeight = 0.0;
      
      if (columnIndex == 0) {
        scriptBlocks = textBlock.getSuperscript();
        scriptHeight = textBlock.getSuperscriptVerticalOffset();
      }
      else {
        scriptBlocks = textBlock.getSubscript();
        scriptHeight = textBlock.getSubscriptVerticalOffset();
      }
      
      // Reset before the first move, so the opening move of each column is purely vertical.
      scriptWidth = 0.0;
        
      ContentStreamOperators.moveText(canvasCosStream.getInternalStream(), 
        scriptWidth, scriptHeight);
      
      for (int blockIndex2 = 0; blockIndex2 < scriptBlocks.size(); blockIndex2++) {
        block = (PDFFormattedTextBlock)scriptBlocks.get(blockIndex2);
        
        // apply text color
        if(block.getTextColor() != null && block.getTextColor().getColor() != null) {
          graphicsStates.peek().update(canvasCosStream.getInternalStream(), 
            block.getTextColor(), container);
        }
        
        // apply text rendering mode
        int renderMode = block.getFont().getTextRenderingMode().getValue();
        
        if (renderMode == -1) {
          // determine default rendering mode
          renderMode = FontNameMatcher.getDefaultRenderingMode(null, 
            block.getTextColor());
        }
        
        ContentStreamOperators.setTextRenderMode(canvasCosStream.getInternalStream(), 
          renderMode); 
        
        // apply inter-character spacing
        ContentStreamOperators.setCharSpacing(canvasCosStream.getInternalStream(), 
          block.getFont().getCharacterSpacing());
        
        // select font
        String fontResourceName = 
          container.getFontResourceName(block.getFont());
        
        PDFFont font = block.getFont();
        
        if (font != null) {
          // pass parsed font data to the font
          PDFCosObject otfCosObject2 = block.getFont().getCosFont().get(PDFCustomCosNames.TrueTypeParser); 
          
          OtfFontCosDelegate otfFontCosDelegate2 = (otfCosObject2 instanceof OtfFontCosDelegate) ? 
            (OtfFontCosDelegate)otfCosObject2 : null;
          if (otfFontCosDelegate2 != null) {
            font.setData(otfFontCosDelegate2.getFontData());
          }
        }
        
        block.getFont().setUsedChars(block.getText());
        ContentStreamOperators.setFont(canvasCosStream.getInternalStream(),
          fontResourceName, block.getFont().getSize());
        
        // draw block
        double spaceWidth = 0.0;								
        double w = Math.max(block.getSubscriptWidth(),
          block.getSuperscriptWidth());
        
        // Advance past one script block is its width minus its own widest nested script column.
        // scriptWidth adds the full width back for the return move.
        double x = block.getWidth() - w;
        PDFStructureElement structureElement = null;
        
        // A script block without a structure element falls back to the parent block's element.
        if (block.getStructureElement() != null)
          structureElement = block.getStructureElement();
        else
          structureElement = textBlock.getStructureElement();
        
        if (structureElement != null && 
          structureElement.getGenerateMarkedContentSequence() == true)
          this.beginStructureElement(structureElement);
        
        boolean justifiedEnd = block.writeBlock(
          canvasCosStream.getInternalStream(), workBuffer, workBuffer2, 
          spaceWidth); 
        
        if (structureElement != null && 
          structureElement.getGenerateMarkedContentSequence() == true) 
          endStructureElement();
        
        // advance to the next block
        if (justifiedEnd == false)
          ContentStreamOperators.moveText(canvasCosStream.getInternalStream(), 
            x, 0);
        
        scriptWidth += x + w;
      }
      
      ContentStreamOperators.moveText(canvasCosStream.getInternalStream(), 
        -scriptWidth, -scriptHeight);
    }
  }
  
  /**
   * Strokes underline and strikethrough lines for blocks and script blocks that have a text color.
   * Thickness follows the "i"/"m" rule, and the pen width is three quarters of it.
   */
  private void drawDecorations(FormattedLineCollection lines, int linesToDraw) {
    PDFFormattedBlockCollection blocks = null;
    PDFFormattedTextBlock block = null, block2 = null;
    double x = 0.0, lf = 0.0, w = 0.0;
    double totalLineSpacing = 0.0;
    int lineIndex = 0, blockIndex = 0;
    
    for (lineIndex = 0; lineIndex < linesToDraw; lineIndex++) {
      blocks = lines.get(lineIndex).getBlocks();
      x = lines.get(lineIndex).getLeftOffset();
      
      // apply spacing before
      if (lines.get(lineIndex).isParagraphStart() == true)
        totalLineSpacing += lines.get(lineIndex).getParagraphFormat().getSpacingBefore();
      
      for (blockIndex = 0; blockIndex < blocks.size(); blockIndex++) {
        block = (PDFFormattedTextBlock)blocks.get(blockIndex);
        
        if (lines.get(lineIndex).getParagraphFormat().getHorizontalAlign() == 
          PDFStringHorizontalAlign.JUSTIFIED && 
          lines.get(lineIndex).isParagraphEnd() == false && 
          lines.get(lineIndex).endsWithLineBreak() == false)
          w = block.getFlexibleWidth();
        else
          w = block.getWidth();
        
        // script width related
        double maxScriptWidth = Math.max(block.getSuperscriptWidth(),
          block.getSubscriptWidth());
        
        w -= maxScriptWidth; // script widths are not included in the block width
        
        // draw decorations here if text color not null and it needs decoration
        if (block.getTextColor() != null && 
          block.getTextColor().getColor() != null &&
          (block.getFont().isUnderline() || block.getFont().isStrikethrough())) {
          // select line size				
          double iWidth = block.getFont().measureString("i");
          double lWidth = block.getFont().measureString("m");
          double lineWidth;
          
          if (iWidth == lWidth)
            lineWidth = iWidth / 10;
          else
            lineWidth = iWidth / 3;
          
          PDFPen pen = new PDFPen(block.getTextColor().getColor(), 
            lineWidth * 0.75);
          
          graphicsStates.peek().update(canvasCosStream.getInternalStream(), 
            pen, container);
          
          if (block.getFont().isUnderline()) {
            // The underline sits 1.5 line widths from the line's baseline.
            ContentStreamOperators.moveTo(canvasCosStream.getInternalStream(), 
              x, totalLineSpacing + (lineWidth * 1.5));
            
            ContentStreamOperators.lineTo(canvasCosStream.getInternalStream(), 
              x + w, totalLineSpacing + (lineWidth * 1.5));
          }
          
          if (block.getFont().isStrikethrough()) {
            double fontBaseLine = 
              block.getFont().getStrikethroughOffset();
            
            // A strikethrough offset of 0 means none is set, so half the absolute font height is
            // used.
            if (fontBaseLine == 0.0) {
              // use half of the font height
              fontBaseLine = block.getFont().getAbsoluteHeight() / 2.0;
            }
            
            ContentStreamOperators.moveTo(canvasCosStream.getInternalStream(), 
              x, totalLineSpacing - fontBaseLine);
            
            ContentStreamOperators.lineTo(canvasCosStream.getInternalStream(), 
              x + w, totalLineSpacing - fontBaseLine);
          }
          
          ContentStreamOperators.strokePath(canvasCosStream.getInternalStream());
        }
        
        // script width related
        x += w;
        
        for (int columnIndex = 0; columnIndex < 2; columnIndex++) {
          double scriptWidth = 0;
          ArrayList<?> scriptBlocks = null;
          double scriptHeight = 0.0;
          
          if (columnIndex == 0) {
            scriptBlocks = block.getSuperscript();
            scriptHeight = block.getSuperscriptVerticalOffset();
          }
          else {
            scriptBlocks = block.getSubscript();
            scriptHeight = block.getSubscriptVerticalOffset();
          }
          
          double scriptX = x;
          
          for (int blockIndex2 = 0; 
            blockIndex2 < scriptBlocks.size(); blockIndex2++) {
            block2 = (PDFFormattedTextBlock)scriptBlocks.get(blockIndex2);
            scriptWidth = block2.getWidth();
            
            // draw decorations here if script block color not null and it needs decoration
            if (block2.getTextColor() != null && 
              block2.getTextColor().getColor() != null &&
              (block2.getFont().isUnderline() || block2.getFont().isStrikethrough())) {
              // set line size for script block						
              double iWidth = block2.getFont().measureString("i");
              double lWidth = block2.getFont().measureString("m");
              double lineWidth;
              
              if (iWidth == lWidth)
                lineWidth = iWidth / 10;
              else
                lineWidth = iWidth / 3;
              
              PDFPen pen = new PDFPen(block2.getTextColor().getColor(), 
                lineWidth * 0.75);
              
              graphicsStates.peek().update(canvasCosStream.getInternalStream(), 
                pen, container);
              
              if (block2.getFont().isUnderline()) {
                ContentStreamOperators.moveTo(canvasCosStream.getInternalStream(), 
                  scriptX, totalLineSpacing - scriptHeight + (lineWidth * 1.5));
                
                ContentStreamOperators.lineTo(canvasCosStream.getInternalStream(), 
                  scriptX + scriptWidth, 
                  totalLineSpacing - scriptHeight + (lineWidth * 1.5));
              }
              
              if (block2.getFont().isStrikethrough()) {
                // Script strikethroughs always use half the absolute font height;
                // getStrikethroughOffset is not consulted for them.
                ContentStreamOperators.moveTo(canvasCosStream.getInternalStream(), 
                  scriptX, totalLineSpacing - scriptHeight - (block2.getFont().getAbsoluteHeight() / 2.0));
                
                ContentStreamOperators.lineTo(canvasCosStream.getInternalStream(), 
                  scriptX + scriptWidth, 
                  totalLineSpacing - scriptHeight - (block2.getFont().getAbsoluteHeight() / 2.0));
              }
              
              ContentStreamOperators.strokePath(canvasCosStream.getInternalStream());
            }
            
            scriptX += scriptWidth;
          }
        }
        
        x += maxScriptWidth;
      }
      
      // Uses the same advance as drawBlockBackgrounds, so the lines stay under the text written by
      // drawTextBlocks.
      if ((lineIndex + 1) < lines.size()) {
        if (lines.get(lineIndex).isParagraphEnd() == true) {
          // apply spacing after here
          totalLineSpacing += lines.get(lineIndex).getParagraphFormat().getSpacingAfter();
          lf = lines.get(lineIndex + 1).getHeight();
        }
        else {
          switch (lines.get(lineIndex + 1).getParagraphFormat().getLineSpacingMode()) {
            case SINGLE:
              lf = lines.get(lineIndex + 1).getHeight();
              break;
            case EXACT:
              lf = lines.get(lineIndex + 1).getParagraphFormat().getLineSpacing();
              break;
            case MULTIPLE:
              lf = lines.get(lineIndex + 1).getHeight() * lines.get(lineIndex + 1).getParagraphFormat().getLineSpacing();
              break;
            default:
              lf = 0.0;
              break;
          }
        }
        
        totalLineSpacing += lf;
      }
    }
  }
  
  /**
   * Writes the text of the first linesToDraw lines inside one beginText/endText pair. Every
   * position change is a relative text move, so x tracks how far the start of the current line has
   * been pushed right since the line began. That includes the left offset, block widths, script
   * columns and any action-block gap, and the move to the next line subtracts x to get back to the
   * left edge. The vertical steps here must match the totalLineSpacing sums in
   * drawBlockBackgrounds, drawDecorations and createLinkAnnotations, or backgrounds, decoration
   * lines and link rectangles drift away from the text.
   */
  private void drawTextBlocks(FormattedLineCollection lines, int linesToDraw, 
    double clipWidth) {
    PDFFormattedBlockCollection blocks = null;
    PDFFormattedTextBlock block = null;
    double x = 0.0;
    int lineIndex = 0, blockIndex = 0;
    boolean endStructureElement = false;
    
    // insert text matrix
    ContentStreamOperators.beginText(canvasCosStream.getInternalStream(), 
      2, 0.0, 100.0, 0.0, 0.0, 0.0);
    
    for (lineIndex = 0; lineIndex < linesToDraw; lineIndex++) {
      // check if we are at the start of paragraph
      if (lines.get(lineIndex).isParagraphStart() == true) {
        // A paragraph whose first block is a bullet opens its structure element only after the
        // bullet has been written (see the isBullet check at the end of the block loop). The
        // bullet glyph therefore stays outside the paragraph's marked content. An empty starting
        // line opens the element here.
        if (lines.get(lineIndex).getBlocks().isEmpty() || 
          lines.get(lineIndex).getBlocks().get(0).isBullet() == false) {
          PDFStructureElement structureElement = 
            lines.get(lineIndex).getParagraphFormat().getStructureElement();
          
          if (structureElement != null && 
            structureElement.getGenerateMarkedContentSequence() == true)
            this.beginStructureElement(structureElement);
        }
        
        // Spacing before is a downward move taken before the paragraph's first line is written.
        ContentStreamOperators.moveText(canvasCosStream.getInternalStream(), 
          0, -lines.get(lineIndex).getParagraphFormat().getSpacingBefore());
      }
      
      blocks = lines.get(lineIndex).getBlocks();
      x = lines.get(lineIndex).getLeftOffset();
      
      // forward text matrix to take horizontal offset into account
      if (x != 0)
        ContentStreamOperators.moveText(canvasCosStream.getInternalStream(), 
          x, 0);
      
      for (blockIndex = 0; blockIndex < blocks.size(); blockIndex++) {
        block = (PDFFormattedTextBlock)blocks.get(blockIndex);
        
        // remove end spaces from the last block of the line
        if (blockIndex == blocks.size() - 1)
          block.trimEndSpaces(null);
        
        // apply text color
        if (block.getTextColor() != null && block.getTextColor().getColor() != null) {
          graphicsStates.peek().update(canvasCosStream.getInternalStream(),
            block.getTextColor(), container);
        }
        
        // apply text rendering mode
        int renderMode = block.getFont().getTextRenderingMode().getValue();
        
        if (renderMode == -1) {
          // determine default rendering mode
          renderMode = FontNameMatcher.getDefaultRenderingMode(null, 
            block.getTextColor());
        }
        
        ContentStreamOperators.setTextRenderMode(canvasCosStream.getInternalStream(), 
          renderMode); 
        
        // apply inter-character spacing
        ContentStreamOperators.setCharSpacing(canvasCosStream.getInternalStream(), 
          block.getFont().getCharacterSpacing());
        
        // select font
        String fontResourceName = 
          container.getFontResourceName(block.getFont());
        
        PDFFont font = block.getFont();
        
        if (font != null) {
          // pass parsed font data to the font
          PDFCosObject otfCosObject = block.getFont().getCosFont().get(PDFCustomCosNames.TrueTypeParser); 
          
          OtfFontCosDelegate otfFontCosDelegate = (otfCosObject instanceof OtfFontCosDelegate) ? 
            (OtfFontCosDelegate)otfCosObject : null;
          if (otfFontCosDelegate != null) {
            font.setData(otfFontCosDelegate.getFontData());
          }
        }
        
        block.getFont().setUsedChars(block.getText());
        ContentStreamOperators.setFont(canvasCosStream.getInternalStream(),
          fontResourceName, block.getFont().getSize());
        
        // draw block
        double spaceWidth = 0.0, flexibleSpace = 0.0;								
        double w = Math.max(block.getSubscriptWidth(),
          block.getSuperscriptWidth());
        
        // Justified lines use the block's flexible width and pass it to writeBlock as spaceWidth.
        // This excludes a paragraph's last line and a line ending in a line break; those lines,
        // and all other alignments, use the natural width with spaceWidth 0.
        if (lines.get(lineIndex).getParagraphFormat().getHorizontalAlign() == 
          PDFStringHorizontalAlign.JUSTIFIED && 
          lines.get(lineIndex).isParagraphEnd() == false && 
          lines.get(lineIndex).endsWithLineBreak() == false) { // justified, not the end of a paragraph
          flexibleSpace = block.getFlexibleWidth(); 
          spaceWidth = flexibleSpace;
        }
        else
          flexibleSpace = block.getWidth();
        
        // blockWidth leaves out the widest script column, which drawScriptBlocks writes after the
        // block before the position moves on by w. Example: flexible width 80, superscript width
        // 10, subscript width 6 gives blockWidth 70 and w 10.
        double blockWidth = flexibleSpace - w;
        
        // draw action block if needed
        PDFFormattedActionBlock actionBlock = (block instanceof PDFFormattedActionBlock) ? 
          (PDFFormattedActionBlock)block : null;
        
        if (actionBlock != null) {
          // Gap between the current position and the point where the block must start so that it
          // ends exactly at clipWidth. Example: clipWidth 300, x 120, blockWidth 40 gives 140.
          double beforeLength = clipWidth - x - blockWidth;
          
          // fill the space before the block with the fill character
          if (actionBlock.getFillCharacter() != 0) {
            double charWidth = block.getFont().measureString(
              String.valueOf(actionBlock.getFillCharacter()));
            
            // Only whole fill characters are written, and the remainder is placed in front of
            // them. Example: a gap of 140 with characters 6 wide gives 23 characters covering 138,
            // after a first move of 2.
            int numberOfChars = (int)(beforeLength / charWidth);
            
            if (numberOfChars > 0) {
              ContentStreamOperators.moveText(canvasCosStream.getInternalStream(), 
                beforeLength - numberOfChars * charWidth, 0);
              
              StringBuilder stringBuilder = new StringBuilder();
              
              for (int charIndex = 0; charIndex < numberOfChars; charIndex++)
                stringBuilder.append(actionBlock.getFillCharacter()); 
              
              byte[] decodedBytes = actionBlock.getFont().convertString(stringBuilder.toString(), false);
              
              // The fill characters are tagged as an artifact, so they stay out of the logical
              // structure.
              beginArtifactMarkedContent();
              
              ContentStreamOperators.writeTextArray(canvasCosStream.getInternalStream(), decodedBytes);
              
              this.endMarkedContent();
              
              // A text move is relative to the start of the current line, not to the end of the
              // glyphs just shown. The move below must therefore still cover the fill characters:
              // 2 plus 138 puts the line start 140 further right, where the block begins.
              beforeLength = numberOfChars * charWidth;
            }
          }
          
          ContentStreamOperators.moveText(canvasCosStream.getInternalStream(), 
            beforeLength, 0);
          
          // With x set to clipWidth - blockWidth, the block ends at clipWidth and the later return
          // by -x undoes the whole shift.
          x = clipWidth - blockWidth;					
        }
        
        PDFStructureElement structureElement = block.getStructureElement();
        
        if (structureElement != null && 
          structureElement.getGenerateMarkedContentSequence() == true)
          this.beginStructureElement(structureElement);
        
        // When writeBlock returns true, the move past the block is skipped.
        boolean justifiedEnd = block.writeBlock(
          canvasCosStream.getInternalStream(), workBuffer, workBuffer2, 
          spaceWidth); 
        
        if (structureElement != null && 
          structureElement.getGenerateMarkedContentSequence() == true)
          this.endStructureElement();
        
        // advance to the next block
        if (justifiedEnd == false)
          ContentStreamOperators.moveText(canvasCosStream.getInternalStream(), 
            blockWidth, 0);
        
        // Script columns start right after the block, and drawScriptBlocks brings the position
        // back to that point.
        drawScriptBlocks(block);
        
        if (w > 0.0)
          ContentStreamOperators.moveText(canvasCosStream.getInternalStream(), 
            w, 0);
        
        // x now includes this block and its script column, keeping the line return by -x exact.
        x += blockWidth + w;
        
        if (block.isBullet() == true) {
          PDFStructureElement structureElement2 =
            lines.get(lineIndex).getParagraphFormat().getStructureElement();
          
          if (structureElement2 != null &&
            structureElement2.getGenerateMarkedContentSequence() == true) 
            this.beginStructureElement(structureElement2);
        }
      }
      
      // The step to the next line is taken only while another line exists in lines, even past
      // linesToDraw. After a paragraph end, the spacing after is applied and then the next line's
      // full height, whatever its spacing mode. A spacing mode outside the three cases writes no
      // move, not even the return by -x.
      if ((lineIndex + 1) < lines.size()) {
        if (lines.get(lineIndex).isParagraphEnd() == true) {
          // apply spacing after here
          ContentStreamOperators.moveText(canvasCosStream.getInternalStream(), 
            0, -lines.get(lineIndex).getParagraphFormat().getSpacingAfter());
          
          ContentStreamOperators.moveText(canvasCosStream.getInternalStream(), 
            -x, -lines.get(lineIndex + 1).getHeight());
        }
        else {
          switch (lines.get(lineIndex + 1).getParagraphFormat().getLineSpacingMode()) {
            case SINGLE:
              ContentStreamOperators.moveText(canvasCosStream.getInternalStream(), 
                -x, -lines.get(lineIndex + 1).getHeight()); 
              break;
            case EXACT:
              ContentStreamOperators.moveText(canvasCosStream.getInternalStream(), 
                -x, -lines.get(lineIndex + 1).getParagraphFormat().getLineSpacing());
              break;
            case MULTIPLE:
              ContentStreamOperators.moveText(canvasCosStream.getInternalStream(), 
                -x, -lines.get(lineIndex + 1).getHeight() * lines.get(lineIndex + 1).getParagraphFormat().getLineSpacing()); 
              break;
            default:
              break;
          }
        }
      }
      
      // close the paragraph's marked content sequence at the end of the paragraph
      if (lines.get(lineIndex).isParagraphEnd() == true) {
        PDFStructureElement structureElement2 = lines.get(lineIndex).getParagraphFormat().getStructureElement();
        
        endStructureElement = false;
        
        if (structureElement2 != null && structureElement2.getGenerateMarkedContentSequence() == true)
          endStructureElement = true;
        
        if (endStructureElement == true)
          endStructureElement();
      }
    }
    
    ContentStreamOperators.endText(canvasCosStream.getInternalStream());
  }
  
  /**
   * Adds a link annotation for each block and script block that has an action, only when the
   * container is a PDFPage. Rectangles are placed from textLeft and textTop with the same line
   * walk as drawBlockBackgrounds. Each annotation gets a zero-width border, no border color and no
   * highlight, and its contents is the block text.
   */
  private void createLinkAnnotations(FormattedLineCollection lines, double textLeft, double textTop, int linesToDraw, 
    double clipWidth, PDFStructureElement structureElement) {
    PDFFormattedBlockCollection blocks = null;
    PDFFormattedTextBlock block = null, block2 = null;
    double x = 0.0, lf = 0.0, w = 0.0;
    double totalLineSpacing = 0.0;
    int lineIndex = 0, blockIndex = 0;
    
    for (lineIndex = 0; lineIndex < linesToDraw; lineIndex++) {
      blocks = lines.get(lineIndex).getBlocks();
      x = lines.get(lineIndex).getLeftOffset();
      
      // apply spacing before
      if (lines.get(lineIndex).isParagraphStart() == true)
        totalLineSpacing += lines.get(lineIndex).getParagraphFormat().getSpacingBefore();
      
      for (blockIndex = 0; blockIndex < blocks.size(); blockIndex++) {
        block = (PDFFormattedTextBlock)blocks.get(blockIndex);
        
        if (lines.get(lineIndex).getParagraphFormat().getHorizontalAlign() == 
          PDFStringHorizontalAlign.JUSTIFIED && 
          lines.get(lineIndex).isParagraphEnd() == false && 
          lines.get(lineIndex).endsWithLineBreak() == false)
          w = block.getFlexibleWidth();
        else
          w = block.getWidth();
        
        // script width related
        double maxScriptWidth = Math.max(block.getSuperscriptWidth(),
          block.getSubscriptWidth());
        
        w -= maxScriptWidth; // script widths are not included in the block width
        
        // create link annotation if needed
        if (block.getAction() != null) {
          PDFFormattedActionBlock actionBlock = (block instanceof PDFFormattedActionBlock) ? 
            (PDFFormattedActionBlock)block : null;
          
          // An action block's link extends to clipWidth, matching where drawTextBlocks ends that
          // block.
          if (actionBlock != null)
            w = clipWidth - x;
          
          PDFPage page = (container instanceof PDFPage) ? (PDFPage)container : null;
          
          if (page != null) {
            PDFLinkAnnotation linkAnnotation = new PDFLinkAnnotation();
            page.getAnnotations().add(linkAnnotation);
            
            linkAnnotation.setBorder(new PDFAnnotationBorder());
            linkAnnotation.getBorder().setWidth(0);
            linkAnnotation.getBorder().setColor(null);
            linkAnnotation.setAction(block.getAction());
            linkAnnotation.setHighlightStyle(PDFLinkAnnotationHighlightMode.NONE);
            
            linkAnnotation.setDisplayRectangle(
              new PDFDisplayRectangle(textLeft + x, 
              textTop + totalLineSpacing - lines.get(lineIndex).getHeight(), 
              w, 
              lines.get(lineIndex).getHeight()));
            
            linkAnnotation.setContents(block.getText());
            
            // Structure element fallback is the block, then the paragraph, then the element of the
            // formatted content. When one is found, the annotation is appended to it as an object
            // reference. It is also mapped in the document's structure tree when both the document
            // and the tree exist.
            PDFStructureElement structureElement2 = block.getStructureElement();
            
            if (structureElement2 == null)
            {
              structureElement2 = lines.get(lineIndex).getParagraphFormat().getStructureElement();
              
              if (structureElement2 == null)
                structureElement2 = structureElement;
            }
            
            if (structureElement2 != null) {
              PDFObjectReference reference = new PDFObjectReference();
              reference.setPage(page);
              reference.setStream((PDFCosDictionaryContainer)linkAnnotation.getCosAnnotation());
              structureElement2.appendChild(reference);
              if (page.getDocument() != null) {
                if (page.getDocument().getStructureTree() != null)
                  page.getDocument().getStructureTree().mapObjectReference(linkAnnotation, structureElement2);
              }
            }
          }
        }
        
        // script width related
        x += w;
        
        for (int columnIndex = 0; columnIndex < 2; columnIndex++) {
          double scriptWidth = 0;
          ArrayList<?> scriptBlocks = null;
          double scriptHeight = 0.0;
          
          if (columnIndex == 0) {
            scriptBlocks = block.getSuperscript();
            scriptHeight = block.getSuperscriptVerticalOffset();
          }
          else {
            scriptBlocks = block.getSubscript();
            scriptHeight = block.getSubscriptVerticalOffset();
          }
          
          double scriptX = x;
          
          for (int blockIndex2 = 0; 
            blockIndex2 < scriptBlocks.size(); blockIndex2++) {
            block2 = (PDFFormattedTextBlock)scriptBlocks.get(blockIndex2);
            scriptWidth = block2.getWidth();
            
            // create link annotation if needed
            if (block2.getAction() != null) {
              PDFPage page = (container instanceof PDFPage) ? (PDFPage)container : null;
              
              if (page != null) {
                PDFLinkAnnotation linkAnnotation = new PDFLinkAnnotation();
                page.getAnnotations().add(linkAnnotation);
                
                linkAnnotation.setBorder(new PDFAnnotationBorder());
                linkAnnotation.getBorder().setWidth(0);
                linkAnnotation.getBorder().setColor(null);
                linkAnnotation.setAction(block2.getAction());
                linkAnnotation.setHighlightStyle(PDFLinkAnnotationHighlightMode.NONE);
                
                linkAnnotation.setDisplayRectangle(
                  new PDFDisplayRectangle(textLeft + scriptX, 
                  textTop + totalLineSpacing - scriptHeight - block2.getAbsoluteHeight(),
                  scriptWidth,
                  block2.getAbsoluteHeight()));
                
                linkAnnotation.setContents(block2.getText());
                
                // Fallback for script blocks is the script block, then its parent block, then the
                // paragraph, then the formatted content.
                PDFStructureElement structureElement2 = block2.getStructureElement();
                
                if (structureElement2 == null) {
                  structureElement2 = block.getStructureElement();
                  
                  if (structureElement2 == null) {
                    structureElement2 = lines.get(lineIndex).getParagraphFormat().getStructureElement();
                    
                    if (structureElement2 == null)
                      structureElement2 = structureElement;
                  }
                }
                
                if (structureElement2 != null) {
                  PDFObjectReference reference = new PDFObjectReference();
                  reference.setPage(page);
                  reference.setStream((PDFCosDictionaryContainer)linkAnnotation.getCosAnnotation());
                  structureElement2.appendChild(reference);
                  
                  if (page.getDocument() != null) {	
                    if (page.getDocument().getStructureTree() != null)
                      page.getDocument().getStructureTree().mapObjectReference(linkAnnotation, structureElement2);
                  }
                }
              }
            }
            
            scriptX += scriptWidth;
          }
        }
        
        x += maxScriptWidth;
      }
      
      // Uses the same advance as drawBlockBackgrounds.
      if ((lineIndex + 1) < lines.size()) {
        if (lines.get(lineIndex).isParagraphEnd() == true) {
          // apply spacing after here
          totalLineSpacing += lines.get(lineIndex).getParagraphFormat().getSpacingAfter();
          lf = lines.get(lineIndex + 1).getHeight(); 
        }
        else {
          switch (lines.get(lineIndex + 1).getParagraphFormat().getLineSpacingMode()) {
            case SINGLE:
              lf = lines.get(lineIndex + 1).getHeight(); 
              break;
            case EXACT:
              lf = lines.get(lineIndex + 1).getParagraphFormat().getLineSpacing();
              break;
            case MULTIPLE:
              lf = lines.get(lineIndex + 1).getHeight() * lines.get(lineIndex + 1).getParagraphFormat().getLineSpacing();
              break;
            default:
              lf = 0.0;
              break;
          }
        }
        
        totalLineSpacing += lf;
      }
    }
  }
  
  // barcode
  
  /**
   * Draws the specified barcode object.
   * @param barcode The barcode object to be drawn
   * @param x x coordinate
   * @param y y coordinate
   */
  public void drawBarcode(PDFBarcode barcode, double x, double y) {
    // Position and canvas are set on the barcode before render, which draws through this canvas.
    barcode.setLeft(x);
    barcode.setTop(y);
    barcode.setCanvas(this);
    
    barcode.render();
  }
    
  // saving graphics state
  
  /**
   * Saves the current graphics state.
   */
  public void saveGraphicsState() {
    // The tracked copy is pushed together with saveState, so each call must be paired with
    // restoreGraphicsState.
    PDFGraphicsState graphicsState = 
      PDFGraphicsState.Create(graphicsStates.peek());
    
    graphicsStates.push(graphicsState);
    
    ContentStreamOperators.saveState(canvasCosStream.getInternalStream());
  }
    
  /**
   * Restores the graphics state.
   */
  public void restoreGraphicsState() {
    // The base state is never popped; an unmatched restore throws before anything is written.
    if (graphicsStates.size() == 1)
      throw new IllegalStateException("Invalid graphics state restore.");
    
    ContentStreamOperators.restoreState(canvasCosStream.getInternalStream());
    graphicsStates.pop();
  }
  
  // transformation matrix
  
  /**
   * Multiplies the Current transformation matrix (CTM) with the specified matrix.
   * @param M11 M11 element of the new matrix
   * @param M12 M12 element of the new matrix
   * @param M21 M21 element of the new matrix
   * @param M22 M22 element of the new matrix
   * @param dx Dx element of the new matrix
   * @param dy Dy element of the new matrix
   */
  public void multiplyTransform(double M11, double M12, double M21, 
    double M22, double dx, double dy) {
    // All transform methods go through here, writing the six elements via concatenateMatrix.
    ContentStreamOperators.concatenateMatrix(canvasCosStream.getInternalStream(),
      M11, M12, M21, M22, dx, dy);
  }
  
  /**
   * Translates the canvas by the specified distances in horizontal and vertical directions.
   * @param dx Horizontal distance to move
   * @param dy Vertical distance to move
   */
  public void translateTransform(double dx, double dy) {
    multiplyTransform(1.0, 0.0, 0.0, 1.0, dx, dy);
  }
    
  /**
   * Scales the Current transformation matrix (CTM) using the specified scale factors in horizontal and vertical directions.
   * @param sx Scale factor in X direction
   * @param sy Scale factor in Y direction
   */
  public void scaleTransform(double sx, double sy) {
    multiplyTransform(sx, 0.0, 0.0, sy, 0.0, 0.0);
  }
  
  /**
   * Rotates the Current transformation matrix (CTM) by the specified amount of degree.
   * @param angle Angle (in degrees) of the rotation
   */
  public void rotateTransform(double angle) {
    // The matrix is built for -angle, with sin and cos rounded to float. Example: angle 90 gives
    // elements of about (0, -1, 1, 0, 0, 0).
    float sin = (float)Math.sin(-angle * Math.PI / 180);
    float cos = (float)Math.cos(-angle * Math.PI / 180);
    
    multiplyTransform(cos, sin, -sin, cos, 0.0, 0.0);
  }
  
  // marked content
  
  /**
   * Marks the beginning of a marked-content sequence in the page content stream.
   * @param tagType Tag of the marked-content sequence
   */
  public void beginMarkedContent(String tagType) {
    ContentStreamOperators.beginMarkedContent(canvasCosStream.getInternalStream(),
      tagType);		
  }
  
  /**
   * Marks the beginning of a marked-content sequence in the page content stream.
   * @param tagType Tag of the marked-content sequence
   * @param tagDictionary Property dictionary of the marked-content sequence
   */
  public void beginMarkedContent(String tagType, PDFCosDictionary tagDictionary) {
    ContentStreamOperators.beginMarkedContentWithProperties(canvasCosStream.getInternalStream(), tagType, tagDictionary);
  }
    
  /**
   * Marks the beginning of an artifact marked-content sequence in the page content stream.
   */
  public void beginArtifactMarkedContent() {
    PDFCosDictionary artifactDictionary = new PDFCosDictionary();
    artifactDictionary.put(PDFCosNames.Type, PDFCosNames.Layout);
    beginMarkedContent("/Artifact", artifactDictionary);
  }
    
  /**
   * Marks the end of a marked-content sequence in the page content stream.
   */
  public void endMarkedContent() {
    ContentStreamOperators.endMarkedContent(canvasCosStream.getInternalStream());
  }
    
  /**
   * Marks the beginning of content that belongs to an optional content group or set (a layer);
   * endMarkedContent ends it.
   * @param optionalContent The group or set
   */
  public void beginOptionalContent(PDFOptionalContentBase optionalContent) {
    String name = container.getOptionalContentResourceName(optionalContent);
    if (container instanceof PDFPage)
      PDFOptionalContentProperties.registerOnPage((PDFPage)container, name, optionalContent);
    ContentStreamOperators.beginOptionalContent(canvasCosStream.getInternalStream(), name);
  }
    
  /**
   * Provides mapping of marked-content sequences and logical structure 
   * elements.
   * @param structureElement The structure element to be mapped
   */
  public void beginStructureElement(PDFStructureElement structureElement) {
    if (structureElement == null)
      throw new IllegalArgumentException("structureElement cannot be null.");
    
    String tagType = structureElement.getType();
    
    if (tagType == null || tagType.equals(""))
      throw new IllegalArgumentException("PDFStructureElement.Type property must be set before calling this method.");
    
    // An element with no page, or one already on this container, receives a plain MCID child. An
    // element whose page is another container receives a marked-content reference naming this
    // page, so one element can span several pages.
    if (structureElement.getPage() == null || structureElement.getPage() == container) {
      // The page is set to null when the container is not a PDFPage.
      structureElement.setPage((container instanceof PDFPage) ? (PDFPage)container : null);
      structureElement.appendChild(new PDFMarkedContentSequenceIdentifier(markedContentCounter));
    }
    else {
      PDFMarkedContentReference mcr = new PDFMarkedContentReference();
      mcr.setPage((container instanceof PDFPage) ? (PDFPage)container : null);
      mcr.setIdentifier(markedContentCounter);
      structureElement.appendChild(mcr);
    }
    
    PDFCosDictionary tagDictionary = new PDFCosDictionary();
    tagDictionary.put(PDFCosNames.MCID, 
      new PDFCosNumber(markedContentCounter));
    
    beginMarkedContent("/" + tagType, tagDictionary);
    
    container.mapMarkedContentIdentifierToStructureElement(
      markedContentCounter, structureElement);
    
    // Each sequence takes the next MCID. The counter only grows, so MCIDs are unique within this
    // canvas.
    markedContentCounter++;
  }
    
  /**
   * Provides mapping of marked-content sequences and logical structure 
   * element names.
   * @param structureElementType Type of the structure element
   * @param cosDictionary Property dictionary of the marked-content sequence
   * @return Identifier of the marked-content sequence
   */
  public PDFMarkedContentSequenceIdentifier beginStructureElement(String structureElementType, PDFCosDictionary cosDictionary)
    throws IllegalArgumentException {
    if (structureElementType == null || structureElementType.equals(""))
      throw new IllegalArgumentException("structureElementType cannot be null.");
    
    if (cosDictionary == null)
      cosDictionary = new PDFCosDictionary();
    
    // An MCID already in the dictionary is reused and the counter is left alone; otherwise the
    // next one is taken and stored in the dictionary. This overload does not touch the container's
    // MCID mapping or the element tree.
    int identifier = (int)cosDictionary.getAsNumber(PDFCosNames.MCID, -1);
    
    if (identifier == -1) {
      identifier = markedContentCounter++;
      cosDictionary.put(PDFCosNames.MCID, new PDFCosNumber(identifier));
    }
    
    // Example: "P" becomes "/P".
    if (structureElementType.startsWith("/") == false)
      structureElementType = "/" + structureElementType;
    
    beginMarkedContent(structureElementType, cosDictionary);
    
    return new PDFMarkedContentSequenceIdentifier(identifier);
  }
    
  /**
   * Marks the end of a marked-content sequence in the page content stream.
   */
  public void endStructureElement() {
    endMarkedContent();
  }
  
  // compression
  
  /**
   * Compresses the canvas cos stream.
   */
  public void compressAndClose() {
    // insert filter name
    canvasCosStream.put(PDFCosNames.Filter, PDFCosNames.FlateDecode);
    // Filter is set before the data is replaced. clearGraphics removes it again.
    canvasCosStream.setInternalStream(
      PDFFilter.flateEncode(canvasCosStream.getInternalStream()));
  }	
}
