/*
 * Rewrites page content so that the colors it sets are given in DeviceCMYK. Each content-stream
 * operator passes through transformOperator, which tracks the current stroke and fill color spaces
 * on stacks that follow q/Q nesting. It converts color values through the tracked space to its
 * device form and then to CMYK, replacing the operator before appending it to the result list.
 * Inline images and image XObjects are decoded and rewritten as 8-bit CMYK samples; indexed images
 * instead get a CMYK color table. setup resets the state at the start of each page, while forms
 * and appearances continue from the caller's state.
 */
package com.evnotor.pdf4java.transforms;

import com.evnotor.pdf4java.PDFContentStreamContainer;
import com.evnotor.pdf4java.content.images.PDFVisualImage;
import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;
import com.evnotor.pdf4java.core.cos.PDFCosObject;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.core.filters.PDFFilter;
import com.evnotor.pdf4java.core.io.MemoryStream;
import com.evnotor.pdf4java.core.io.Stream;
import com.evnotor.pdf4java.core.io.internal.PDFBlockStream;
import com.evnotor.pdf4java.graphics.colors.PDFCmykColorSpace;
import com.evnotor.pdf4java.graphics.colors.PDFColorSpace;
import com.evnotor.pdf4java.graphics.colors.PDFColorSpaceType;
import com.evnotor.pdf4java.graphics.colors.PDFColorUtility;
import com.evnotor.pdf4java.graphics.colors.PDFGrayColorSpace;
import com.evnotor.pdf4java.graphics.colors.PDFIndexedColorSpace;
import com.evnotor.pdf4java.graphics.colors.PDFRgbColorSpace;
import com.evnotor.pdf4java.graphics.operators.PDFBeginImageDataOperator;
import com.evnotor.pdf4java.graphics.operators.PDFContentStreamOperator;
import com.evnotor.pdf4java.graphics.operators.PDFContentStreamOperatorType;
import com.evnotor.pdf4java.graphics.operators.PDFDisplayImageXObjectOperator;
import com.evnotor.pdf4java.graphics.operators.PDFSetCmykFillOperator;
import com.evnotor.pdf4java.graphics.operators.PDFSetCmykStrokeOperator;
import com.evnotor.pdf4java.graphics.operators.PDFSetFillColorNOperator;
import com.evnotor.pdf4java.graphics.operators.PDFSetFillColorOperator;
import com.evnotor.pdf4java.graphics.operators.PDFSetFillColorSpaceOperator;
import com.evnotor.pdf4java.graphics.operators.PDFSetGrayFillOperator;
import com.evnotor.pdf4java.graphics.operators.PDFSetGrayStrokeOperator;
import com.evnotor.pdf4java.graphics.operators.PDFSetRgbFillOperator;
import com.evnotor.pdf4java.graphics.operators.PDFSetRgbStrokeOperator;
import com.evnotor.pdf4java.graphics.operators.PDFSetStrokeColorNOperator;
import com.evnotor.pdf4java.graphics.operators.PDFSetStrokeColorOperator;
import com.evnotor.pdf4java.graphics.operators.PDFSetStrokeColorSpaceOperator;
import com.evnotor.pdf4java.internal.imaging.PDFImageDecoder;

import java.util.ArrayList;
import java.util.HashMap;

public class PDFConvertToCmykTransform extends PDFPageTransform {

  /**
   * Stack of stroke color spaces with one entry per open q level. The last element is the current
   * space, and the first is never removed, so an unbalanced Q still leaves a current space. It
   * starts with DeviceGray, the initial color space of a PDF graphics state.
   */
  private ArrayList<PDFColorSpace> strokeColorSpaces;

  /**
   * Fill-side counterpart of strokeColorSpaces, pushed and popped in step with it.
   */
  private ArrayList<PDFColorSpace> fillColorSpaces;

  /**
   * Scratch output for convertToCompatibleDeviceColor, shared by every conversion in this class;
   * only its first one, three or four entries are read afterwards, depending on the device type.
   */
  private double[] colorBuffer;

  /**
   * Resolved color spaces for each container, keyed by the resource name used in cs/CS. A name is
   * looked up in that container's resources only once, and the same name in another container
   * resolves separately.
   */
  private HashMap<PDFContentStreamContainer, HashMap<PDFCosName, PDFColorSpace>> colorSpaceCache;

  /**
   * Stays true until the first operator of a page is handled; four operators setting black in
   * DeviceCMYK for stroke and fill are then written ahead of it.
   */
  private boolean initPending;

  /**
   * Starts with the same stacks and pending prefix that setup restores for each page.
   */
  public PDFConvertToCmykTransform() {
    strokeColorSpaces = new ArrayList<>();
    strokeColorSpaces.add(new PDFGrayColorSpace());

    fillColorSpaces = new ArrayList<>();
    fillColorSpaces.add(new PDFGrayColorSpace());

    colorSpaceCache = new HashMap<>();

    colorBuffer = new double[8];

    initPending = true;
  }

  protected void transformOperator(PDFContentStreamOperator operator, ArrayList<PDFContentStreamOperator> resultOperators) {
    // The prefix makes DeviceCMYK the current space for stroke and fill before any original
    // operator runs, so operators passed through unchanged act on a CMYK state. CMYK (0, 0, 0, 1)
    // matches the default gray 0 that the original content starts from.
    if (initPending) {
	  resultOperators.add(new PDFSetStrokeColorSpaceOperator(PDFCosNames.DeviceCMYK));
      resultOperators.add(new PDFSetStrokeColorOperator(new double[] {0, 0, 0, 1}));
      resultOperators.add(new PDFSetFillColorSpaceOperator(PDFCosNames.DeviceCMYK));
      resultOperators.add(new PDFSetFillColorOperator(new double[] {0, 0, 0, 1}));
      initPending = false;
    }

    // q duplicates the current entry, so changes made inside the saved block are undone when Q
    // pops it.
    if (operator.getType() == PDFContentStreamOperatorType.SAVE_GRAPHICS_STATE) {
      strokeColorSpaces.add(strokeColorSpaces.get(strokeColorSpaces.size() - 1));
      fillColorSpaces.add(fillColorSpaces.get(fillColorSpaces.size() - 1));
    } else if (operator.getType() == PDFContentStreamOperatorType.RESTORE_GRAPHICS_STATE) {
      // The last entry is never popped, so a Q without a matching q leaves the base state in
      // place.
      if (strokeColorSpaces.size() > 1)
        strokeColorSpaces.remove(strokeColorSpaces.size() - 1);
      if (fillColorSpaces.size() > 1)
        fillColorSpaces.remove(fillColorSpaces.size() - 1);
    } else if ((operator.getType() == PDFContentStreamOperatorType.SET_STROKE_COLORSPACE) ||
               (operator.getType() == PDFContentStreamOperatorType.SET_FILL_COLORSPACE)) {
      PDFColorSpace colorSpace = null;
      PDFCosName colorSpaceID = null;

      // Both operator classes expose the color space name; the instanceof test picks whichever one
      // this is.
      PDFSetStrokeColorSpaceOperator strokeCsOperator = (operator instanceof PDFSetStrokeColorSpaceOperator) ?
        (PDFSetStrokeColorSpaceOperator)operator : null;
      if (strokeCsOperator != null) {
        colorSpaceID = strokeCsOperator.getColorSpaceID();
      } else {
        colorSpaceID = ((PDFSetFillColorSpaceOperator)operator).getColorSpaceID();
      }

      // The inner map is created on first use for each container.
      if (!colorSpaceCache.containsKey(contentStreamContainer)) {
        colorSpaceCache.put(contentStreamContainer, new HashMap<PDFCosName, PDFColorSpace>());
      }

      HashMap<PDFCosName, PDFColorSpace> colorSpaces = colorSpaceCache.get(contentStreamContainer);

      // Resolution order is the cache, then the four names that need no resources, then the
      // container's /Resources /ColorSpace dictionary. If none of these yields a space, colorSpace
      // stays null and both the operator and the stacks are left as they were.
      if (colorSpaces.containsKey(colorSpaceID)) {
        colorSpace = colorSpaces.get(colorSpaceID);
      } else if (colorSpaceID.getValue().equals("/DeviceRGB") ||
                 colorSpaceID.getValue().equals("/DeviceCMYK") ||
                 colorSpaceID.getValue().equals("/DeviceGray") ||
                 colorSpaceID.getValue().equals("/Pattern")) {
        colorSpace = PDFColorSpace.createFromCosColorSpace(colorSpaceID);
      } else {
        PDFCosDictionary resources = contentStreamContainer.getContentStreamContainer().getAsCosDictionary(PDFCosNames.Resources, null);
        if (resources != null) {
          PDFCosDictionary colorSpaceResources = resources.getAsCosDictionary(PDFCosNames.ColorSpace, null);
          if (colorSpaceResources != null) {
            PDFCosObject colorSpaceObject = colorSpaceResources.get(colorSpaceID);
            if (colorSpaceObject != null) {
              colorSpace = PDFColorSpace.createFromCosColorSpace(colorSpaceObject);
            }
          }
        }
      }

      if (colorSpace != null) {
        // Indexed spaces get init called before they are stored on a stack, ahead of any color
        // conversion through them.
        if (colorSpace.getType() == PDFColorSpaceType.INDEXED) {
          colorSpace.init();
        }

        if (operator.getType() == PDFContentStreamOperatorType.SET_STROKE_COLORSPACE) {
          strokeColorSpaces.set(strokeColorSpaces.size() - 1, colorSpace);
          // A Pattern space keeps its original cs/CS, so the pattern name in a following scn/SCN
          // still applies. Any other space is replaced by DeviceCMYK in the output, while the
          // stack keeps the original space for converting later values.
          if (colorSpace.getType() != PDFColorSpaceType.PATTERN) {
            operator = new PDFSetStrokeColorSpaceOperator(PDFCosNames.DeviceCMYK);
          }
        } else {
          fillColorSpaces.set(fillColorSpaces.size() - 1, colorSpace);
          if (colorSpace.getType() != PDFColorSpaceType.PATTERN) {
            operator = new PDFSetFillColorSpaceOperator(PDFCosNames.DeviceCMYK);
          }
        }

        // Cached after the first successful resolution, device names included.
        colorSpaces.put(colorSpaceID, colorSpace);
      }
    } else if (operator.getType() == PDFContentStreamOperatorType.SET_STROKE_COLOR) {
      // The components are interpreted in the stack top, converted to its device color in
      // colorBuffer, then mapped to CMYK. For example, gray 0.25 gives (0, 0, 0, 0.75). If the
      // device type is none of the three, the new array stays all zero.
      double[] cmyk = new double[4];
      PDFSetStrokeColorOperator setColorOperator = (PDFSetStrokeColorOperator)operator;

      strokeColorSpaces.get(strokeColorSpaces.size() - 1).convertToCompatibleDeviceColor(
        setColorOperator.getColorComponents(), 0, colorBuffer, 0);

      if (strokeColorSpaces.get(strokeColorSpaces.size() - 1).getCompatibleDeviceColorSpaceType() == PDFColorSpaceType.RGB) {
        PDFColorUtility.convertRgbToCmyk(colorBuffer[0], colorBuffer[1], colorBuffer[2], cmyk);
      } else if (strokeColorSpaces.get(strokeColorSpaces.size() - 1).getCompatibleDeviceColorSpaceType() == PDFColorSpaceType.CMYK) {
        for (int i = 0; i < cmyk.length; i++) {
          cmyk[i] = colorBuffer[i];
        }
      } else if (strokeColorSpaces.get(strokeColorSpaces.size() - 1).getCompatibleDeviceColorSpaceType() == PDFColorSpaceType.GRAY) {
        cmyk[3] = 1.0 - colorBuffer[0];
      }

      // Emitted as SC with four components, matching the DeviceCMYK space set by the rewritten CS
      // or by the initial prefix.
      operator = new PDFSetStrokeColorOperator(cmyk);
    } else if (operator.getType() == PDFContentStreamOperatorType.SET_FILL_COLOR) {
      double[] cmyk = new double[4];
      PDFSetFillColorOperator setColorOperator = (PDFSetFillColorOperator)operator;

      fillColorSpaces.get(fillColorSpaces.size() - 1).convertToCompatibleDeviceColor(
        setColorOperator.getColorComponents(), 0, colorBuffer, 0);

      if (fillColorSpaces.get(fillColorSpaces.size() - 1).getCompatibleDeviceColorSpaceType() == PDFColorSpaceType.RGB) {
        PDFColorUtility.convertRgbToCmyk(colorBuffer[0], colorBuffer[1], colorBuffer[2], cmyk);
      } else if (fillColorSpaces.get(fillColorSpaces.size() - 1).getCompatibleDeviceColorSpaceType() == PDFColorSpaceType.CMYK) {
        for (int i = 0; i < cmyk.length; i++) {
          cmyk[i] = colorBuffer[i];
        }
      } else if (fillColorSpaces.get(fillColorSpaces.size() - 1).getCompatibleDeviceColorSpaceType() == PDFColorSpaceType.GRAY) {
        cmyk[3] = 1.0 - colorBuffer[0];
      }

      operator = new PDFSetFillColorOperator(cmyk);
    } else if (operator.getType() == PDFContentStreamOperatorType.SET_STROKE_COLOR_N) {
      double[] cmyk = new double[4];
      PDFSetStrokeColorNOperator scnOperator = (PDFSetStrokeColorNOperator)operator;

      // In a Pattern space the SCN operator, which names a pattern, passes through unchanged.
      // Otherwise it becomes a plain SC with CMYK values.
      if (strokeColorSpaces.get(strokeColorSpaces.size() - 1).getType() != PDFColorSpaceType.PATTERN) {
        strokeColorSpaces.get(strokeColorSpaces.size() - 1).convertToCompatibleDeviceColor(
          scnOperator.getColorComponents(), 0, colorBuffer, 0);

        if (strokeColorSpaces.get(strokeColorSpaces.size() - 1).getCompatibleDeviceColorSpaceType() == PDFColorSpaceType.RGB) {
          PDFColorUtility.convertRgbToCmyk(colorBuffer[0], colorBuffer[1], colorBuffer[2], cmyk);
        } else if (strokeColorSpaces.get(strokeColorSpaces.size() - 1).getCompatibleDeviceColorSpaceType() == PDFColorSpaceType.CMYK) {
          System.arraycopy(colorBuffer, 0, cmyk, 0, cmyk.length);
        } else if (strokeColorSpaces.get(strokeColorSpaces.size() - 1).getCompatibleDeviceColorSpaceType() == PDFColorSpaceType.GRAY) {
          cmyk[3] = 1.0 - colorBuffer[0];
        }

        operator = new PDFSetStrokeColorOperator(cmyk);
      }
    } else if (operator.getType() == PDFContentStreamOperatorType.SET_FILL_COLOR_N) {
      // Same conversion as the stroke branch, applied to the fill stack.
      double[] cmyk = new double[4];
      PDFSetFillColorNOperator scnOperator = (PDFSetFillColorNOperator)operator;

      if (fillColorSpaces.get(fillColorSpaces.size() - 1).getType() != PDFColorSpaceType.PATTERN) {
        fillColorSpaces.get(fillColorSpaces.size() - 1).convertToCompatibleDeviceColor(
          scnOperator.getColorComponents(), 0, colorBuffer, 0);

        if (fillColorSpaces.get(fillColorSpaces.size() - 1).getCompatibleDeviceColorSpaceType() == PDFColorSpaceType.RGB) {
          PDFColorUtility.convertRgbToCmyk(colorBuffer[0], colorBuffer[1], colorBuffer[2], cmyk);
        } else if (fillColorSpaces.get(fillColorSpaces.size() - 1).getCompatibleDeviceColorSpaceType() == PDFColorSpaceType.CMYK) {
          System.arraycopy(colorBuffer, 0, cmyk, 0, cmyk.length);
        } else if (fillColorSpaces.get(fillColorSpaces.size() - 1).getCompatibleDeviceColorSpaceType() == PDFColorSpaceType.GRAY) {
          cmyk[3] = 1.0 - colorBuffer[0];
        }

        operator = new PDFSetFillColorOperator(cmyk);
      }
    } else if (operator.getType() == PDFContentStreamOperatorType.SET_CMYK_STROKE) {
      // K already writes CMYK values, so only the tracked space changes; a later SC then converts
      // through a CMYK space, which copies the values.
      strokeColorSpaces.set(strokeColorSpaces.size() - 1, new PDFCmykColorSpace());
    } else if (operator.getType() == PDFContentStreamOperatorType.SET_CMYK_FILL) {
      fillColorSpaces.set(fillColorSpaces.size() - 1, new PDFCmykColorSpace());
    } else if (operator.getType() == PDFContentStreamOperatorType.SET_GRAY_STROKE) {
      // G becomes K with black = 1 - gray, so 0.2 G turns into 0 0 0 0.8 K. The stack records
      // gray, so a later SC is converted as gray.
      PDFSetGrayStrokeOperator grayOperator = (PDFSetGrayStrokeOperator)operator;
      strokeColorSpaces.set(strokeColorSpaces.size() - 1, new PDFGrayColorSpace());
      operator = new PDFSetCmykStrokeOperator(0, 0, 0, 1.0 - grayOperator.getG());
    } else if (operator.getType() == PDFContentStreamOperatorType.SET_GRAY_FILL) {
      PDFSetGrayFillOperator grayOperator = (PDFSetGrayFillOperator)operator;
      fillColorSpaces.set(fillColorSpaces.size() - 1, new PDFGrayColorSpace());
      operator = new PDFSetCmykFillOperator(0, 0, 0, 1.0 - grayOperator.getG());
    } else if (operator.getType() == PDFContentStreamOperatorType.SET_RGB_STROKE) {
      // RG becomes K through the same RGB-to-CMYK conversion used for SC values, so both routes
      // give the same CMYK for the same RGB color.
      PDFSetRgbStrokeOperator rgbOperator = (PDFSetRgbStrokeOperator)operator;
      strokeColorSpaces.set(strokeColorSpaces.size() - 1, new PDFRgbColorSpace());
      double[] rgb = new double[] { rgbOperator.getR(), rgbOperator.getG(), rgbOperator.getB() };
      double[] cmyk = new double[4];
      PDFColorUtility.convertRgbToCmyk(rgb[0], rgb[1], rgb[2], cmyk);

      operator = new PDFSetCmykStrokeOperator(cmyk[0], cmyk[1], cmyk[2], cmyk[3]);
    } else if (operator.getType() == PDFContentStreamOperatorType.SET_RGB_FILL) {
      PDFSetRgbFillOperator rgbOperator = (PDFSetRgbFillOperator)operator;
      fillColorSpaces.set(fillColorSpaces.size() - 1, new PDFRgbColorSpace());
      double[] rgb = new double[] { rgbOperator.getR(), rgbOperator.getG(), rgbOperator.getB() };
      double[] cmyk = new double[4];
      PDFColorUtility.convertRgbToCmyk(rgb[0], rgb[1], rgb[2], cmyk);

      operator = new PDFSetCmykFillOperator(cmyk[0], cmyk[1], cmyk[2], cmyk[3]);
    } else if (operator.getType() == PDFContentStreamOperatorType.BEGIN_IMAGE_DATA) {
      // Inline image: the color space is read from the image dictionary, not from resources.
      PDFBeginImageDataOperator beginImageDataOperator = (PDFBeginImageDataOperator)operator;
      PDFColorSpace colorSpace = PDFColorSpace.createFromCosColorSpace(
          beginImageDataOperator.getImageDictionary().get(PDFCosNames.ColorSpace));

      // Gray inline images and those without data are left untouched; all other spaces, CMYK
      // included, are decoded and rewritten.
      if (colorSpace != null && colorSpace.getType() != PDFColorSpaceType.GRAY &&
          beginImageDataOperator.getImageData() != null) {
        // The inline data is wrapped in a stream object built from the image dictionary, so
        // convertImageStream can decode it like an XObject.
        PDFCosStream imageStream = new PDFCosStream(beginImageDataOperator.getImageDictionary().getItems());
        imageStream.setInternalStream(new PDFBlockStream());
        imageStream.getInternalStream().write(beginImageDataOperator.getImageData(), 0, beginImageDataOperator.getImageData().length);

        // Converted without Flate, so the samples can be put back as raw inline data.
        imageStream = convertImageStream(imageStream, colorSpace, false);

        beginImageDataOperator.setImageData(((PDFBlockStream)imageStream.getDecodedStream()).toArray());
        beginImageDataOperator.getImageDictionary().put(PDFCosNames.ColorSpace, imageStream.get(PDFCosNames.ColorSpace));
        // Non-indexed data is now uncompressed 8-bit CMYK, so BitsPerComponent is taken from the
        // new stream and Filter and Decode are removed. Indexed data keeps its index samples, and
        // only the color space entry is replaced.
        if (colorSpace.getType() != PDFColorSpaceType.INDEXED) {
          beginImageDataOperator.getImageDictionary().put(PDFCosNames.BitsPerComponent, imageStream.get(PDFCosNames.BitsPerComponent));
          beginImageDataOperator.getImageDictionary().put(PDFCosNames.Filter, (PDFCosObject)null);
          beginImageDataOperator.getImageDictionary().put(PDFCosNames.Decode, (PDFCosObject)null);
        }
      }
    } else if (operator.getType() == PDFContentStreamOperatorType.DISPLAY_XOBJECT) {
      // Only image XObject operators are handled; other Do operators pass through unchanged.
      PDFDisplayImageXObjectOperator displayXObjectOperator = (operator instanceof PDFDisplayImageXObjectOperator) ?
          (PDFDisplayImageXObjectOperator)operator : null;

      if (displayXObjectOperator != null) {
        // The image is found by name in the current container's /Resources /XObject dictionary; a
        // missing level at any step ends the lookup.
        PDFCosDictionary resources = contentStreamContainer.getContentStreamContainer().getAsCosDictionary(PDFCosNames.Resources, null);
        if (resources != null) {
          PDFCosDictionary xObjects = resources.getAsCosDictionary(PDFCosNames.XObject, null);
          if (xObjects != null) {
            PDFCosStream imageXObjectStream = xObjects.getAsCosStream(displayXObjectOperator.getImageID(), null);
            if (imageXObjectStream != null) {
              PDFColorSpace colorSpace = PDFColorSpace.createFromCosColorSpace(imageXObjectStream.get(PDFCosNames.ColorSpace));

              // Gray and CMYK images need no change. Others are converted with Flate compression
              // and stored under the same name, so the Do operator itself stays as it is.
              if (colorSpace != null && colorSpace.getType() != PDFColorSpaceType.GRAY &&
                  colorSpace.getType() != PDFColorSpaceType.CMYK) {
                imageXObjectStream = convertImageStream(imageXObjectStream, colorSpace, true);

                xObjects.put(displayXObjectOperator.getImageID(), imageXObjectStream);
              }
            }
          }
        }
      }
    }

    // Every operator, changed or not, is appended, following the initial prefix when one was
    // written.
    resultOperators.add(operator);
  }

  protected void setup() {
    // Each page starts from the initial state; a form or appearance goes on from its caller's.
    if (contentStreamContainer == page) {
      initPending = true;
      strokeColorSpaces.clear();
      strokeColorSpaces.add(new PDFGrayColorSpace());
      fillColorSpaces.clear();
      fillColorSpaces.add(new PDFGrayColorSpace());
    }
  }

  protected void cleanUp() {
    PDFCosDictionary resources = contentStreamContainer.getContentStreamContainer().getAsCosDictionary(PDFCosNames.Resources, null);
    if (resources != null) {
    }
  }

  private PDFCosStream convertImageStream(PDFCosStream imageStream, PDFColorSpace colorSpace, boolean addFlateEncoding) {
    // SMask and Mask are read before conversion because a non-indexed image is replaced by a newly
    // built stream that has neither entry.
    PDFCosDictionary smaskStream = imageStream.getAsCosDictionary(PDFCosNames.SMask, null);

    PDFCosObject maskObject = imageStream.get(PDFCosNames.Mask);

    // Indexed images keep their samples; only the palette is converted.
    if (colorSpace.getType() == PDFColorSpaceType.INDEXED) {
      PDFIndexedColorSpace indexedColorSpace = (PDFIndexedColorSpace)colorSpace;

      // Only bases whose device type is neither gray nor CMYK are converted, and their device
      // table is read as three values per entry. For example, a two-entry table of six doubles
      // gives an eight-byte CMYK table.
      if ((indexedColorSpace.getBaseColorSpace().getCompatibleDeviceColorSpaceType() != PDFColorSpaceType.GRAY) &&
          (indexedColorSpace.getBaseColorSpace().getCompatibleDeviceColorSpaceType() != PDFColorSpaceType.CMYK)) {
        indexedColorSpace.init();
        double[] rgbTable = indexedColorSpace.getCompatibleDeviceColorTable();
        double[] cmykBuffer = new double[4];
        byte[] cmykTable = new byte[4 * (rgbTable.length / 3)];
        for (int j = 0; j < (cmykTable.length / 4); j++) {
          PDFColorUtility.convertRgbToCmyk(rgbTable[3 * j], rgbTable[3 * j + 1], rgbTable[3 * j + 2], cmykBuffer);
          // Each component is scaled to 0..255 and rounded, so 0.5 becomes 128.
          cmykTable[4 * j] = (byte)((cmykBuffer[0] * 255.0) + 0.5);
          cmykTable[4 * j + 1] = (byte)((cmykBuffer[1] * 255.0) + 0.5);
          cmykTable[4 * j + 2] = (byte)((cmykBuffer[2] * 255.0) + 0.5);
          cmykTable[4 * j + 3] = (byte)((cmykBuffer[3] * 255.0) + 0.5);
        }

        // The indexed space is edited in place, so that object now maps each index to CMYK and the
        // image samples need no change.
        indexedColorSpace.setBaseColorSpace(new PDFCmykColorSpace());
        indexedColorSpace.setColorTable(cmykTable);
      }
    } else {
      // The decoded pixels go through convertVisualImage, which builds a new stream; the masks
      // read earlier are then put back on it.
      PDFVisualImage visualImage = PDFImageDecoder.decode(imageStream);
      imageStream = convertVisualImage(visualImage, addFlateEncoding);
      imageStream.put(PDFCosNames.SMask, smaskStream);
      imageStream.put(PDFCosNames.Mask, maskObject);
    }

    // A Matte color is given in the image's color space, so it is converted to CMYK to match the
    // converted image.
    if (smaskStream != null) {
      PDFCosArray matteArray = smaskStream.getAsCosArray(PDFCosNames.Matte, null);
      if (matteArray != null) {
        smaskStream.put(PDFCosNames.Matte, convertMatte(matteArray, colorSpace));
      }
    }

    return imageStream;
  }

  /**
   * Reads the decoded samples one pixel at a time and writes four 8-bit CMYK bytes per pixel into
   * converterStream, then wraps them in a new image dictionary.
   */
  private PDFCosStream convertVisualImage(PDFVisualImage visualImage, boolean addFlateEncoding) {
    // The buffer is both the read target and the output. Once a pixel's bytes are copied into
    // inComps, its first four bytes are overwritten with CMYK and written. It must hold at least
    // colorComponents bytes and at least four.
    byte[] buffer = pixelBuffer;

    PDFBlockStream converterStream = new PDFBlockStream();

    int colorComponents = visualImage.getColorSpace().getColorComponentCount();

    // Images with other than 8 bits per component are first unpacked to one byte per component.
    Stream pixels = (visualImage.getBitsPerComponent() == 8) ? visualImage.getImageStream() :
        new MemoryStream(unpackSamples(visualImage, colorComponents));

    {
      double[] inComps = new double[colorComponents];
      double[] cmyk = new double[4];
      // The loop stops at the first short read, so a truncated last pixel is dropped.
      while (pixels.read(pixelBuffer, 0, colorComponents) == colorComponents) {
        for (int i = 0; i < colorComponents; i++) {
          // Bytes are scaled to 0..1, so 255 becomes 1.0.
          inComps[i] = (buffer[i] & 0xff) / 255.0;
        }

        visualImage.getColorSpace().convertToCompatibleDeviceColor(inComps, 0, colorBuffer, 0);
        if (visualImage.getColorSpace().getCompatibleDeviceColorSpaceType() == PDFColorSpaceType.RGB) {
          PDFColorUtility.convertRgbToCmyk(colorBuffer[0], colorBuffer[1], colorBuffer[2], cmyk);
        } else if (visualImage.getColorSpace().getCompatibleDeviceColorSpaceType() == PDFColorSpaceType.CMYK) {
          for (int i = 0; i < cmyk.length; i++) {
            cmyk[i] = colorBuffer[i];
          }
        } else if (visualImage.getColorSpace().getCompatibleDeviceColorSpaceType() == PDFColorSpaceType.GRAY) {
          // The cmyk array is reused across pixels, so C, M and Y are cleared explicitly for gray.
          cmyk[0] = cmyk[1] = cmyk[2] = 0;
          cmyk[3] = 1.0 - colorBuffer[0];
        }

        buffer[0] = (byte)((cmyk[0] * 255.0) + 0.5);
        buffer[1] = (byte)((cmyk[1] * 255.0) + 0.5);
        buffer[2] = (byte)((cmyk[2] * 255.0) + 0.5);
        buffer[3] = (byte)((cmyk[3] * 255.0) + 0.5);

        converterStream.write(buffer, 0, 4);
      }
    }

    // Rewound so that flateEncode, or whoever reads the stream later, starts at the first sample.
    converterStream.setPosition(0);

    PDFCosStream imageStream = new PDFCosStream();
    imageStream.put(PDFCosNames.Type, PDFCosNames.XObject);
    imageStream.put(PDFCosNames.Subtype, PDFCosNames.Image);
    imageStream.put(PDFCosNames.Width, new PDFCosNumber(visualImage.getWidth()));
    imageStream.put(PDFCosNames.Height, new PDFCosNumber(visualImage.getHeight()));
    imageStream.put(PDFCosNames.ColorSpace, PDFCosNames.DeviceCMYK);
    imageStream.put(PDFCosNames.BitsPerComponent, new PDFCosNumber(8.0));
    // Flate is added for XObjects; inline images get raw samples because their Filter entry is
    // removed.
    if (addFlateEncoding) {
      imageStream.put(PDFCosNames.Filter, PDFCosNames.FlateDecode);
      imageStream.setInternalStream(PDFFilter.flateEncode(converterStream));
    } else {
      imageStream.setInternalStream(converterStream);
    }

    return imageStream;
  }

  /**
   * Expands packed rows to one byte per sample. Rows are byte-aligned, so each row is read in
   * full: width 3 with 3 components at 4 bits gives 9 samples and (36 + 7) / 8 = 5 bytes per row.
   */
  private static byte[] unpackSamples(PDFVisualImage visualImage, int colorComponents) {
    int bits = visualImage.getBitsPerComponent();
    int samplesPerRow = visualImage.getWidth() * colorComponents;
    int rowLength = (samplesPerRow * bits + 7) / 8;
    // This is the largest sample value for bit depths below 16; the 16-bit branch does not use it
    // and takes the high byte directly.
    int maxValue = (bits >= 16) ? 0xffff : ((1 << bits) - 1);
    byte[] row = new byte[rowLength];
    byte[] unpacked = new byte[samplesPerRow];
    PDFBlockStream unpackedStream = new PDFBlockStream();
    int rows = visualImage.getHeight();
    for (int y = 0; y < rows; y++) {
      // A short row ends the loop, so only complete rows are unpacked.
      if (visualImage.getImageStream().read(row, 0, rowLength) != rowLength) {
        break;
      }
      for (int i = 0; i < samplesPerRow; i++) {
        if (bits == 16) {
          // 16-bit samples are big-endian in PDF, so the first byte is the high one and already
          // lies in 0..255.
          unpacked[i] = row[2 * i];
        } else {
          int bitPos = i * bits;
          // Shifts the sample down to the low bits: with 4 bits, i = 0 takes the high nibble of
          // byte 0 and i = 1 the low nibble.
          int value = ((row[bitPos >> 3] & 0xff) >> (8 - bits - (bitPos & 7))) & maxValue;
          // Scales to 0..255 with rounding: a 4-bit 10 gives (2550 + 7) / 15 = 170, and a 1-bit 1
          // gives 255.
          unpacked[i] = (byte)((value * 255 + maxValue / 2) / maxValue);
        }
      }
      unpackedStream.write(unpacked, 0, samplesPerRow);
    }
    return unpackedStream.toArray();
  }

  /**
   * Uses the same device-to-CMYK mapping as the color operators, with the Matte components as
   * input, and returns the result as an array of four numbers.
   */
  private PDFCosArray convertMatte(PDFCosArray matteColor, PDFColorSpace colorSpace) {
    double[] cmyk = new double[4];
    colorSpace.convertToCompatibleDeviceColor(matteColor.toDoubleArray(), 0, colorBuffer, 0);

    if (colorSpace.getCompatibleDeviceColorSpaceType() == PDFColorSpaceType.RGB) {
      PDFColorUtility.convertRgbToCmyk(colorBuffer[0], colorBuffer[1], colorBuffer[2], cmyk);
    } else if (colorSpace.getCompatibleDeviceColorSpaceType() == PDFColorSpaceType.CMYK) {
      for (int i = 0; i < cmyk.length; i++) {
        cmyk[i] = colorBuffer[i];
      }
    } else if (colorSpace.getCompatibleDeviceColorSpaceType() == PDFColorSpaceType.GRAY) {
      // The result array is new, but C, M and Y are still set to zero explicitly here, as in
      // convertVisualImage.
      cmyk[0] = cmyk[1] = cmyk[2] = 0;
      cmyk[3] = 1.0 - colorBuffer[0];
    }

    return new PDFCosArray(cmyk);
  }
}
