/*
 * Decodes a PDF image stream into a PDFVisualImage. It reads the size, depth, colour space, Decode
 * and Mask entries, then runs the data through its filters, or through a direct DCT-to-RGB path
 * when decoding for rendering. Raw samples are then post-processed: the JPX colour space is
 * guessed, DeviceN is converted, a fourth channel is split into alpha, RGB-sized data is collapsed
 * to gray, masks are inverted and the Decode array is applied. A Mask or SMask stream is decoded
 * recursively and attached. For the next-gen engine, convertColorSpace rewrites the pixels into
 * palettes or RGB/BGR/RGBA/BGRA strips, optionally with 4-byte row padding, and merges any mask
 * into the alpha byte.
 */
package com.evnotor.pdf4java.internal.imaging;

import com.evnotor.pdf4java.content.images.PDFVisualImage;
import com.evnotor.pdf4java.content.images.PDFVisualImageFormat;
import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosName;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosStream;
import com.evnotor.pdf4java.core.filters.PDFFilter;
import com.evnotor.pdf4java.core.filters.internal.DCTDecoder;
import com.evnotor.pdf4java.core.io.MemoryStream;
import com.evnotor.pdf4java.core.io.internal.BitStreamReader;
import com.evnotor.pdf4java.core.io.internal.PDFBlockStream;
import com.evnotor.pdf4java.core.io.internal.PDFImageStream;
import com.evnotor.pdf4java.core.io.internal.PDFStream;
import com.evnotor.pdf4java.graphics.colors.PDFCalRgbColorSpace;
import com.evnotor.pdf4java.graphics.colors.PDFCmykColorSpace;
import com.evnotor.pdf4java.graphics.colors.PDFColorSpace;
import com.evnotor.pdf4java.graphics.colors.PDFColorSpaceType;
import com.evnotor.pdf4java.graphics.colors.PDFColorUtility;
import com.evnotor.pdf4java.graphics.colors.PDFDeviceNColorSpace;
import com.evnotor.pdf4java.graphics.colors.PDFGrayColorSpace;
import com.evnotor.pdf4java.graphics.colors.PDFIccColorSpace;
import com.evnotor.pdf4java.graphics.colors.PDFIndexedColorSpace;
import com.evnotor.pdf4java.graphics.colors.PDFLabColorSpace;
import com.evnotor.pdf4java.graphics.colors.PDFRgbColorSpace;
import com.evnotor.pdf4java.graphics.colors.PDFSeparationColorSpace;
import com.evnotor.pdf4java.internal.contentstream.IntMath;

/**
 * The format converters below read strip 0 of the image's PDFImageStream and store a newly built
 * array back into that slot. Code that kept a reference to the old array does not see the
 * converted data.
 */
public class PDFImageDecoder {

  /**
   * Convenience overload: it decodes the pixel data, skips Mask/SMask decoding, treats the stream
   * as an ordinary image and passes no context. Because there is no context, the next-gen colour
   * conversion never runs.
   */
  public static PDFVisualImage decode(PDFCosStream stream) {
    return decode(stream, true, false, false, null);
  }

  /**
   * With decodeData false, DCT and JPX data stay compressed and only the format is tagged.
   * decodeMask also decodes the stream's Mask or SMask into the image's mask. isMask marks a
   * recursive mask decode, which returns before convertColorSpace. context may be null; every
   * engine flag is then false.
   */
  public static PDFVisualImage decode(PDFCosStream stream,
                                      boolean decodeData,
                                      boolean decodeMask,
                                      boolean isMask,
                                      PDFImageDecoderContext context) {

    // The BGRA and 4-byte-alignment flags count only when the next-gen flag is also set. force32
    // is read on its own, but it is used only inside convertColorSpace, which itself runs only for
    // the next-gen engine.
    boolean forNextGen = context != null && context.getDecodeForNextGenEngine();
    boolean nextGenBgra = context != null && context.getDecodeToBgra() && forNextGen;
    boolean nextGenI4 = context != null && context.getAlignStrideTo4Bytes() && forNextGen;
    boolean nextGenForce32 = context != null && context.getForce32BitImages();

    // Get image parameters
    int[] width = new int[] { (int) stream.getAsNumber(PDFCosNames.Width, 0) };
    // Width and height are held in one-element arrays and handed to PDFFilter.decodeImageStream,
    // which lets that call write back dimensions. Every later use reads element 0.
    int[] height = new int[] { (int) stream.getAsNumber(PDFCosNames.Height, 0) };
    // BitsPerComponent defaults to 8 when the entry is absent.
    int bpc = (int) stream.getAsNumber(PDFCosNames.BitsPerComponent, 8);
    int colorCount = 0;

    // Image mask
    boolean isImageMask = stream.getAsBool(PDFCosNames.ImageMask, false);
    // An image mask is one component of one bit, whatever BitsPerComponent says. Setting
    // colorCount to 1 gives its Decode and Mask arrays exactly two entries.
    if (isImageMask) {
      bpc = 1;
      colorCount = 1;
    }

    // Color model
    PDFColorSpace colorModel = null;
    // ColorSpace is ignored for image masks. If there is neither ImageMask nor ColorSpace,
    // colorCount stays 0, so the Decode and Mask arrays get no meaningful entries and rowBytes
    // below becomes 0.
    if ((stream.get(PDFCosNames.ColorSpace) != null) && !isImageMask) {
      colorModel = PDFColorSpace.createFromCosColorSpace(stream.get(PDFCosNames.ColorSpace));
      colorCount = colorModel.getColorComponentCount();
    }

    // Decode array and Mask array
    double[] decode = getDecodeArray(stream, colorModel, colorCount, bpc);
    // mask is non-null only when Mask is an array (a colour-key range). A Mask given as a stream
    // is picked up later, in the decodeMask step, as a stencil image.
    int[] mask = getMaskRange(stream, colorCount);

    // Filter and format
    PDFVisualImageFormat format = PDFVisualImageFormat.RAW;
    String filters = stream.getAsString(PDFCosNames.Filter, "");
    // Filters are matched by substring on the string form of the Filter entry, so "/DCT" also
    // matches DCTDecode and "/JPX" matches JPXDecode.
    boolean dctFiltered = filters.contains("/DCT");
    boolean jpxFiltered = filters.contains("/JPX");
    // maskInData counts extra channels carried inside JPX data via SMaskInData. It widens rowBytes
    // below, and when it is nonzero it turns off parallel decoding of the filtered stream.
    int maskInData = 0;
    if (jpxFiltered) {
      maskInData = (int) stream.getAsNumber(PDFCosNames.SMaskInData, 0);
    }
    // Without decoding, format tells callers which compressed encoding the data holds. A stream
    // whose filters include both DCT and JPX is reported as JPEG.
    if (!decodeData) {
      if (dctFiltered) {
        format = PDFVisualImageFormat.JPEG;
      } else if (jpxFiltered) {
        format = PDFVisualImageFormat.JPEG2000;
      }
    }

    PDFImageStream imageStream = null;
    PDFBlockStream chromaMask = null;

    // check that image attributes are valid: is stride*height < 2G
    long rowBytes = ((long) width[0] * (colorCount + maskInData) * bpc + 7) / 8;
    // rowBytes is computed in long so that large images cannot wrap. For example, width 1000 with
    // 3 components at 8 bpc gives (24000+7)/8 = 3000 bytes; with 1 bpc and width 10 it gives
    // (10+7)/8 = 2.
    int stride = (int) rowBytes;
    // If any size is negative, or stride*height reaches Integer.MAX_VALUE, nothing is decoded.
    // imageStream stays null, and the image is still returned with its dimensions and colour
    // space.
    if (width[0] >= 0 && height[0] >= 0 && rowBytes >= 0 && rowBytes * height[0] < Integer.MAX_VALUE) {

      // 8-bit RGB and CMYK DCT images are decoded directly to RGB when rendering
      if (context != null && context.getDecodeForRendering() && isDctRgbOrCmyk(stream)) {
        // decodeDctToRgb yields 3 bytes per pixel, so the colour space becomes DeviceRGB even for
        // CMYK sources. All the post-processing and Decode handling below is skipped on this path.
        imageStream = decodeDctToRgb(stream, width[0], height[0]);
        colorModel = new PDFRgbColorSpace();
      } else {

        // decode the image stream
        imageStream = decodeFilteredStream(stream, stride, decodeData, maskInData == 0, width, height);

        // treat an empty image stream as missing
        if ((imageStream != null) && (imageStream.getLength() == 0)) {
          // From here a null imageStream skips every post-processing step, and the returned image
          // carries no pixel data.
          imageStream = null;
        }

        if (imageStream != null && jpxFiltered) {
          // if colorspace was missing try to find out what we have got after JPX
          if (colorModel == null) {
            // A JPX stream without ColorSpace has its space guessed from the decoded length at one
            // byte per sample. For example, a 100x50 image with 15000 bytes is taken as RGB.
            // Decode is removed from the COS dictionary itself, which changes the caller's stream,
            // so the recomputed Decode array below uses defaults.
            if (imageStream.getLength() == (long) width[0] * height[0]) {
              colorModel = new PDFGrayColorSpace();
              stream.remove(PDFCosNames.Decode);
              colorCount = 1;
            }
            if (imageStream.getLength() == (long) width[0] * height[0] * 3L) {
              colorModel = new PDFRgbColorSpace();
              stream.remove(PDFCosNames.Decode);
              colorCount = 3;
            }
            if (imageStream.getLength() == (long) width[0] * height[0] * 4L) {
              colorModel = new PDFCmykColorSpace();
              stream.remove(PDFCosNames.Decode);
              colorCount = 4;
            }
          }
          // if imageStream has a DeviceN color space, then convert it to gray or RGB
          if (colorModel != null && colorModel.getType() == PDFColorSpaceType.DEVICEN) {
            // DeviceN data coming out of JPX is collapsed here: one component becomes gray and
            // more components become RGB, so later stages only see those spaces.
            PDFDeviceNColorSpace cs = (PDFDeviceNColorSpace)colorModel;
            int cc = cs.getColorComponentCount();
            byte[] rgb = new byte[3]; // will be reused
            // For one component, a 256-entry table maps each sample value to the rounded mean of
            // its RGB conversion. For example, RGB (30, 61, 90) gives 181/3 + 0.5 = 60.83, stored
            // as 60.
            if (cc == 1) {
              // special handling for 1 color component
              byte[] expandedColorTable = new byte[256]; // grays
              double[] comp = new double[1];
              for (int i=0; i<expandedColorTable.length; i++) {
                comp[0] = (double)i / 255.0;
                cs.convertToRgb(comp, 0, rgb, 0);
                expandedColorTable[i] = (byte)(((rgb[0]&0xFF)+(rgb[1]&0xFF)+(rgb[2]&0xFF)) / 3.0 + 0.5);
              }
              // The stream is rewound and each iteration replaces the byte at the current position
              // with its table entry, so the data is rewritten in place rather than copied.
              imageStream.setPosition(0);
              for (int i = 0; i < imageStream.getLength(); i++) {
                imageStream.writeByte(expandedColorTable[imageStream.peek()]);
              }
              colorModel = new PDFGrayColorSpace();
            } else {
              // anything else
              PDFImageStream outStream = new PDFImageStream(width[0] * 3, height[0]);
              imageStream.setPosition(0);
              byte[] comp = new byte[cc];
              double[] dComp = new double[cc];
              int l;
              while ((l=imageStream.read(comp, 0, cc)) == cc) {
                for (int c=0; c<cc; c++) {
                  dComp[c] = (comp[c]&0xFF) / 255.0; // samples are unsigned
                }
                cs.convertToRgb(dComp, 0, rgb, 0);
                outStream.write(rgb, 0, 3);
              }
              imageStream = outStream;
              colorModel = new PDFRgbColorSpace();
            }
          } else if (colorModel != null && (colorModel.getType() == PDFColorSpaceType.ICCBASED ||
              colorModel.getType() == PDFColorSpaceType.RGB)) {
            // if the RGB stream carries a fourth channel, split it off as alpha
            boolean replace = true;
            // A plain RGB space always qualifies. An ICC-based space qualifies only when its
            // alternate space is RGB.
            PDFIccColorSpace ics = colorModel instanceof PDFIccColorSpace ? (PDFIccColorSpace)colorModel : null;
            if (ics != null) {
              replace = ics.getAlternateColorSpace().getType() == PDFColorSpaceType.RGB;
            }
            if (replace) {
              // check that size matches width*height*4
              int expSize = width[0] * height[0] * 4;
              if (imageStream.getLength() == expSize) {
                // For the next-gen engine the 4-byte layout is kept. Unless SMaskInData is 1,
                // every fourth byte is forced to 0xFF so the pixels are opaque; with SMaskInData 1
                // that byte is kept as alpha.
                if (forNextGen) {
                  if (maskInData != 1) {
                    byte[][] strips = imageStream.getStrips();
                    for (int i=0; i<strips.length; i++) {
                      byte[] strip = strips[i];
                      for (int j=0; j<strip.length; j+=4) {
                        strip[j+3] = (byte) 0xFF;
                      }
                    }
                  }
                } else {
                  // Otherwise the pixels are split: the first 3 bytes go to a new stride-wide
                  // stream and the fourth to chromaMask. The stride is recomputed without
                  // maskInData; for example, width 10 with 3 components at 8 bpc gives 30.
                  stride = (width[0] * colorCount * bpc + 7) / 8;
                  PDFImageStream outStream = new PDFImageStream(stride, height[0]);
                  chromaMask = new PDFBlockStream();
                  byte[] buf = new byte[4];
                  for (int offset = 0; offset < expSize; offset+=4) {
                    imageStream.read(buf, 0, 4);
                    outStream.write(buf, 0, 3);
                    chromaMask.writeByte(buf[3]);
                  }
                  chromaMask.setPosition(0);
                  outStream.setPosition(0);
                  imageStream = outStream;
                  // The split-off bytes become a soft mask only when SMaskInData is 1. Otherwise
                  // they are discarded, and the RGB data stays split either way.
                  if (maskInData != 1) {
                    chromaMask = null;
                  }
                }
              }
            }
          }
          // The Decode array is recomputed because colorModel, colorCount or the Decode entry may
          // have changed in the JPX handling above.
          decode = getDecodeArray(stream, colorModel, colorCount, bpc);
        }

        // special handling in some cases for RAW images
        if ((format == PDFVisualImageFormat.RAW) && (imageStream != null)) {
          // if the stream has no strips, copy it into a single strip
          if (imageStream.getStrips() == null) {
            // Unstriped data is copied into a single stride*height buffer. The buffer starts
            // zeroed, so if fewer bytes can be read, the rest of the image stays 0.
            PDFImageStream outStream = new PDFImageStream(stride, height[0]);
            byte[] buf = new byte[stride*height[0]];
            imageStream.read(buf, 0, buf.length);
            outStream.write(buf, 0, buf.length);
            imageStream = outStream;
            imageStream.setPosition(0);
          }
          // if colorspace is gray but data is RGB convert it to gray
          // we use -> gray = (R + G + B) / 3
          if ((imageStream.getLength() == (long) height[0] * stride * 3L) && (colorModel != null) && (colorModel.getType() == PDFColorSpaceType.GRAY)) {
            imageStream.setPosition(0);
            PDFImageStream outStream = new PDFImageStream(stride, height[0]);
            byte[] rgb = new byte[3];
            while (imageStream.read(rgb, 0, rgb.length) == rgb.length) {
              byte gray = (byte)(((rgb[0]&0xFF)+(rgb[1]&0xFF)+(rgb[2]&0xFF))/3);
              outStream.writeByte(gray);
            }
            imageStream = outStream;
            imageStream.setPosition(0);
          }
          // invert in case of ImageMask
          if (isImageMask) {
            // Every byte of every strip is complemented, which flips all packed 1-bit samples of
            // the mask. The strips exist here because the copy step above guarantees them.
            for (int i=0; i<imageStream.getStrips().length; i++) {
              for (int j=0; j<imageStream.getStrips()[i].length; j++) {
                imageStream.getStrips()[i][j] = (byte) ~imageStream.getStrips()[i][j];
              }
            }
          }
          // apply decode array for RAW images
          if ((colorModel != null) && (colorModel.getType() == PDFColorSpaceType.INDEXED)) {
            // Indexed images use the index-specific handling with the highest index 2^bpc - 1, for
            // example 255 at 8 bpc. All other images use the per-component mapping, which treats
            // each Decode pair as 0..1.
            applyIndexedDecode(imageStream, decode, (1 << bpc) - 1);
          } else {
            applyDecodeArray(imageStream, decode, colorCount);
          }
        }
      }
    }

    // setup the image and return it
    PDFVisualImage img = new PDFVisualImage();
    // These fields are set even when imageStream is null, so a failed or skipped decode still
    // reports the declared size and colour space.
    img.setCosImage(stream);
    img.setImageFormat(format);
    img.setImageStream(imageStream);
    img.setBitsPerComponent(bpc);
    img.setColorSpace(colorModel);
    img.setWidth(width[0]);
    img.setHeight(height[0]);
    img.setIsImageMask(isImageMask);
    img.setChromaKeyMask(mask);
    // Mask image
    if (decodeMask) {
      // A Mask given as a stream takes precedence over SMask. A Mask given as an array yields null
      // here and was already read as the colour-key range.
      PDFCosStream stencil = stream.getAsCosStream(PDFCosNames.Mask, null);
      if (stencil == null) {
        stencil = stream.getAsCosStream(PDFCosNames.SMask, null);
      }
      if (stencil != null) {
        // the mask is decoded without stride alignment
        if (nextGenI4 && context != null) {
          context.setAlignStrideTo4Bytes(false);
        }
        // The nested call gets isMask=true and decodeMask=false. It therefore returns before the
        // next-gen conversion and does not look for a further mask.
        img.setMask(decode(stencil, true, false, true, context));
        if (context != null) {
          // The shared context flag is written back after the nested decode so that later calls
          // using the same context see the alignment setting again.
          context.setAlignStrideTo4Bytes(nextGenI4);
        }
      }
    }

    // add soft mask image if any
    if (chromaMask != null) {
      // The alpha bytes split from JPX data become an 8-bit gray soft mask of the image's size. It
      // replaces any Mask or SMask image set just above.
      PDFVisualImage softMask = new PDFVisualImage();
      softMask.setCosImage(stream);
      softMask.setImageStream(chromaMask);
      softMask.setBitsPerComponent(8);
      softMask.setColorSpace(new PDFGrayColorSpace());
      softMask.setWidth(width[0]);
      softMask.setHeight(height[0]);
      img.setMask(softMask);
    }

    // we might have more work in nextgen engine modes, so do the color conversions
    if (forNextGen && !isMask) {
      // forNextGen can be true only with a non-null context, so context is read here only then.
      // convertColorSpace returns null for unsupported space/depth combinations, and decode then
      // returns null.
      img = convertColorSpace(img, nextGenBgra, context.getDecodeForNextGenNativeEngine(), nextGenI4, nextGenForce32);
    }

    return img;
  }

  /**
   * The filters work on a copy of the stored data. For a normal stream the copy starts at 0 and
   * the original stream is left alone. For an inline image the copy starts at the original's
   * current position, and afterwards the original is moved to where decoding stopped.
   */
  private static PDFImageStream decodeFilteredStream(PDFCosStream stream,
      int stride, boolean decompress, boolean allowParallel, int[] width, int[] height) {
    // work on a copy of the internal stream
    PDFStream internalStream = stream.getInternalStream().clone();
    // set the stream position to 0
    if (!stream.getIsInlineImageStream()) {
      internalStream.setPosition(0);
    }
    // prepare the filters and decode parameters
    PDFCosArray filtersList = new PDFCosArray();
    PDFCosArray decodeParamsList = new PDFCosArray();
    // Collects the stream's filters and their parameters into the two lists consumed by
    // decodeImageStream below.
    PDFFilter.prepareFiltersListForDecoding(stream, filtersList, decodeParamsList);
    PDFImageStream returnVal;
    if (stream.getIsInlineImageStream()) {
      internalStream.setPosition(stream.getInternalStream().getPosition());
    }
    // decode the image data.
    returnVal = PDFFilter.decodeImageStream(internalStream, filtersList, decodeParamsList, decompress, stream.getIsInlineImageStream(), allowParallel, stride, width, height);

    if (stream.getIsInlineImageStream()) {
      stream.getInternalStream().setPosition(internalStream.getPosition());
    }
    return returnVal;
  }

  /***
   * Returns the decode array for the specified stream. If no decode array is specified, the decode array is initialized with the
   * default values (for the specified colorspace)
   */
  private static double[] getDecodeArray(PDFCosStream stream, PDFColorSpace colorSpace, int compCount, int bpc) {
    // The result always has 64 slots, room for 32 component pairs, and unused slots stay 0. A
    // Decode array longer than compCount*2 is cut off, and a shorter one leaves its missing
    // entries at 0.
    double[] decodeArray = new double[64];
    PDFCosArray cosDecode = stream.getAsCosArray(PDFCosNames.Decode, null);
    if (cosDecode != null) {
      double[] d = cosDecode.toDoubleArray();
      int len = Math.min(compCount*2, d.length);
      for (int i=0; i<len; i++) {
        decodeArray[i] = d[i];
      }
    } else { // default decode for color space
      // The default is [0 1] per component, or [0 2^bpc-1] for Indexed. For example, 3-component
      // RGB gives [0 1 0 1 0 1] and an 8-bit Indexed space gives [0 255].
      double defaultDecodeEnd = 1.0;
      if ((colorSpace != null) && (colorSpace.getType() == PDFColorSpaceType.INDEXED)) {
        defaultDecodeEnd = (1 << bpc) - 1;
      }
      for (int i = 0; i < (compCount * 2); i++) {
        decodeArray[i] =  ((i & 0x01) == 0x01) ? defaultDecodeEnd : 0;
      }
    }
    return decodeArray;
  }

  /***
   * Returns the Mask array. Null in case no Mask array is specified
   */
  private static int[] getMaskRange(PDFCosStream stream, int compCount) {
    // When a Mask array exists, the result always has compCount*2 entries: a shorter array leaves
    // zeros and a longer one is cut off. With compCount 0 it is an empty array rather than null.
    int[] maskArray = null;
    PDFCosArray cosDecode = stream.getAsCosArray(PDFCosNames.Mask, null);
    if (cosDecode != null) {
      int[] d = cosDecode.toIntArray();
      int len = Math.min(d.length, compCount * 2);
      maskArray = new int[compCount * 2];
      for (int i = 0; i < len; i++) {
        maskArray[i] = d[i];
      }
    }
    return maskArray;
  }

  // this handles special DECODE instruction for indexed colorspace
  private static void applyIndexedDecode(PDFImageStream imageStream, double[] decode, int ncomps) {
    // Decode values are held in 1/256 fixed point: start and stop are Decode[0] and Decode[1]
    // times 256, and scale is the range per index step. For example, Decode [255 0] at 8 bpc gives
    // start 65280, stop 0, rng -65280 and scale -256.
    int start = (int)decode[0] * 256;
    int stop = (int)decode[1] * 256;
    int offs = start;
    int rng = stop - start;
    int scale = rng/ncomps;
    // An identity Decode leaves the data untouched. For example, [0 255] at 8 bpc gives start 0
    // and stop 65280 = 255*256.
    if (start == 0 && stop == ncomps*256) {
      // identity mapping, nothing to do
    } else {
      // With ncomps 1 (1-bit indexes), any non-identity Decode is treated as a swap of the two
      // indexes. Complementing each byte does this for all eight packed indexes at once.
      if (ncomps == 1) {
        // invert, no need to scale
        for (int i = 0; i < imageStream.getStrips().length; i++) {
          for (int j = 0; j < imageStream.getStrips()[i].length; j++) {
            imageStream.getStrips()[i][j] = (byte) ~imageStream.getStrips()[i][j];
          }
        }
      } else {
        for (int i = 0; i < imageStream.getStrips().length; i++) {
          for (int j = 0; j < imageStream.getStrips()[i].length; j++) {
            // Each byte v becomes (start + (((v<<8)*scale)>>8)) >> 8. For Decode [255 0] and v =
            // 10: 2560*-256 >> 8 = -2560, then 65280 - 2560 = 62720, and 62720 >> 8 = 245, so the
            // index is mirrored.
            imageStream.getStrips()[i][j] = (byte)((offs+((((imageStream.getStrips()[i][j]&0xFF)<<0x08)*scale)>>0x8))>>0x8);
          }
        }
      }
    }
  }

  // this handles special DECODE instruction
  private static void applyDecodeArray(PDFImageStream imageStream, double[] decode, int ncomp) {
    // Room for 32 components. Each Decode pair is scaled to 0..255 and truncated, so [1 0] gives
    // Dmin 255 and Dmax 0, and [0 0.5] gives Dmin 0 and Dmax 127.
    int[] Dmin = new int[32];
    int[] Dmax = new int[32];
    boolean skip = true;
    for (int i=0; i<ncomp; i++) {
      // calculate Dmin and Dmax assuming that decode[...] is in the range 0...1
      Dmin[i] = (int)(decode[i*2]*255.0);
      Dmax[i] = (int)(decode[i*2+1]*255.0);
      // skip stays true only when every component has the default pair [0 1], in which case the
      // samples are left unchanged.
      skip = skip && Dmin[i] == 0 && Dmax[i] == 255;
    }
    if (skip) {
      // nothing to do
    } else {
      // map each sample into the range Dmin..Dmax
      int pixelValue = 0;
      // Samples are rewritten in place starting from the current position, cycling through ncomp
      // components per pixel. The saved position is restored afterwards so the stream ends where
      // it began.
      long pos = imageStream.getPosition();
      while ((pixelValue = imageStream.peek()) != -1) {
        for (int i=0; i<ncomp; i++) {
          pixelValue = imageStream.peek();
          int val = Dmin[i] + IntMath.scale(pixelValue, Dmax[i] - Dmin[i]);
          // Values above 255 are written as byte -1, which is the bit pattern 0xFF, so they end up
          // at the top of the range.
          if (val > 255) {
            val = -1;
          }
          imageStream.writeByte((byte)val);
        }
      }
      imageStream.setPosition(pos);
    }
  }

  private static PDFImageStream decodeDctToRgb(PDFCosStream stream, int width, int height) {
    // The output is sized width*3 bytes per row to match the RGB colour space the caller assigns.
    // The decoder reads the COS stream's own data from position 0, not a copy.
    PDFImageStream is = new PDFImageStream(width*3, height);
    stream.getInternalStream().setPosition(0);
    DCTDecoder decoder = new DCTDecoder(stream);
    decoder.setKeepCmyk(false);
    decoder.decode(stream.getInternalStream(), is, true);
    return is;
  }

  /**
   * Returns true only for exactly one DCTDecode filter, 8 bits per component, a DeviceRGB or
   * DeviceCMYK name, and no Decode array. For example, [/FlateDecode /DCTDecode] or an ICCBased
   * array returns false. A missing BitsPerComponent reads as 0 here and also fails.
   */
  private static boolean isDctRgbOrCmyk(PDFCosStream imageStream) {
    // get parameters
    int bpc = (int)imageStream.getAsNumber(PDFCosNames.BitsPerComponent, 0);
    String cs = imageStream.getAsString(PDFCosNames.ColorSpace, "");
    PDFCosArray filter = imageStream.getAsCosArray(PDFCosNames.Filter, null);
    PDFCosArray decodeArray = imageStream.getAsCosArray(PDFCosNames.Decode, null);

    // convert "/Filter /DCTDecode" to array [ /DCTDecode ]
    if (filter == null) {
      PDFCosName filterName = imageStream.getAsCosName(PDFCosNames.Filter, null);
      if (filterName != null) {
        filter = new PDFCosArray();
        filter.add(filterName);
      }
    }

    // check DCT
    boolean dctFiltered = false;
    if (filter != null) {
      dctFiltered = filter.length() == 1 && filter.getAsCosName(0, null).getValue().equals("/DCTDecode");
    }

    // check that no Decode for color comp
    boolean noDecodeForColorComp = decodeArray == null;

    return (bpc == 8 && (cs.equals("/DeviceRGB") || cs.equals("/DeviceCMYK")) && dctFiltered && noDecodeForColorComp);
  }

  /**
   * Rewrites a decoded image for the next-gen engine. Gray up to 8 bits, Indexed, Separation and
   * one-component DeviceN become 4-byte-per-entry palettes. RGB, CMYK and Lab become 3- or 4-byte
   * pixels. A mask forces 4-byte pixels so alpha can be merged at the end. Gray, RGB, CMYK and Lab
   * at unsupported depths, and unknown spaces, return null.
   */
  private static PDFVisualImage convertColorSpace(PDFVisualImage img, boolean convertToBGRA, boolean nextGenNative, boolean nextGenI4, boolean force32bit) {

    int[] chromaKeyMask = img.getChromaKeyMask();
    // hasMask covers both an attached mask image and a colour-key range, and it decides whether
    // pixels are expanded to RGBA. The Indexed branch clears it when the palette alpha already
    // encodes the key.
    boolean hasMask = img.getMask() != null || chromaKeyMask != null;

    // get colorspace
    PDFColorSpace cs = img.getColorSpace();
    // An image with no colour space, such as an image mask, is handled as gray.
    if (cs == null) {
      cs = new PDFGrayColorSpace();
    }

    // resolve ICC based color spaces to their alternate
    PDFColorSpaceType csType = cs.getType();
    // ICC-based spaces are replaced by their alternate space. The loop repeats in case the
    // alternate is itself ICC-based.
    while (csType == PDFColorSpaceType.ICCBASED) {
      cs = ((PDFIccColorSpace)cs).getAlternateColorSpace();
      csType = cs.getType();
    }

    // palette
    byte[] p = null;

    switch (csType) {

      case GRAY:
      case CALGRAY:
        switch (img.getBitsPerComponent()) {
        // A 1-bit gray image gets a two-entry RGBA palette. A colour-key range is clamped to 0..1
        // and folded into the palette by zeroing the alpha byte of the keyed entries; for example,
        // Mask [1 1] makes entry 1 transparent. The local key is then cleared so the final step
        // does not apply it again.
        case 1:
          // expand to full rgba indexed colorspace
          p = new byte[] { 0,0,0, -1, -1,-1,-1, -1 };
          if (chromaKeyMask != null) {
            if (chromaKeyMask[0] > 1) {
              chromaKeyMask[0] = 1;
            }
            if (chromaKeyMask[1] > 1) {
              chromaKeyMask[1] = 1;
            }
            p[4 * chromaKeyMask[0] + 3] = 0;
            p[4 * chromaKeyMask[1] + 3] = 0;
            chromaKeyMask = null;
          }
          // With a mask image the packed bits are expanded through the palette into 4-byte pixels.
          // Otherwise the packed indexes stay and the palette is attached, with rows padded if
          // requested.
          if ((img.getMask() != null) && hasMask) {
            img = expand1BitIndexed(img, p);
          } else {
            img.setPalette(p);
            if (nextGenI4) {
              img = alignRowStride(img);
            }
          }
          break;
        // 2-bit gray keeps its packed indexes and gets a four-entry palette, whether or not a mask
        // is present.
        case 2:
          p = new byte[] {
              0,0,0, -1,
              85,85,85, -1,
              -86, -86, -86, -1,
              -1,-1,-1,-1 };
          img.setPalette(p);
          if (nextGenI4) {
            img = alignRowStride(img);
          }
          break;
        // 4-bit gray gets a sixteen-entry palette. It is expanded to RGBA only when a mask image
        // is attached.
        case 4:
          p = new byte[] {
              0,0,0, -1,
              17,17,17, -1,
              34,34,34, -1,
              51,51,51, -1,
              68,68,68, -1,
              85,85,85, -1,
              102,102,102, -1,
              119,119,119, -1,
              -120, -120, -120, -1,
              -103, -103, -103, -1,
              -86, -86, -86, -1,
              -69, -69, -69, -1,
              -52, -52, -52, -1,
              -35, -35, -35, -1,
              -18, -18, -18, -1,
              -1,-1,-1,-1 };
          if ((img.getMask() != null) && hasMask) {
            img = expand4BitIndexed(img, p);
          } else {
            img.setPalette(p);
            if (nextGenI4) {
              img = alignRowStride(img);
            }
          }
          break;
        case 8:
        // 16-bit gray is first cut to one byte per sample and from then on handled exactly like
        // 8-bit gray.
        case 16:
          if (img.getBitsPerComponent() == 16) {
            img = reduce16BitGray(img, nextGenI4);
          }
          // Builds the identity gray palette: entry i is (i, i, i, 0xFF). z only walks the four
          // bytes of an entry and is reset after each one.
          p = new byte[256 * 4];
          int z = 0;
          for (int i = 0; i < 256; i++) {
            p[(i << 2) + z++] = (byte) i;
            p[(i << 2) + z++] = (byte) i;
            p[(i << 2) + z++] = (byte) i;
            p[(i << 2) + z++] = -1;
            z = 0;
          }
          // With any mask, the 8-bit values are expanded to RGBA. A two-value key is rebuilt into
          // a six-entry array from those two values, for the per-channel test in
          // applyChromaKeyMask.
          if (hasMask) {
            img = expand8BitIndexed(img, p);
            if (chromaKeyMask != null) {
              // replace chromaKeyMask
              int[] temp = new int[6];
              temp[0] = chromaKeyMask[0];
              temp[1] = chromaKeyMask[0];
              temp[2] = chromaKeyMask[0];
              temp[3] = chromaKeyMask[1];
              temp[4] = chromaKeyMask[1];
              temp[5] = chromaKeyMask[1];
              chromaKeyMask = temp;
            }
          } else {
            img.setPalette(p);
            if (nextGenI4) {
              img = alignRowStride(img);
            }
          }
          break;
        default:
          img = null;
          break;
        }
        break;
      case RGB:
      case CALRGB:
            boolean calibrated = false;
            if (csType == PDFColorSpaceType.CALRGB) {
              // calibrated RGB is converted like RGB
            }
            switch (img.getBitsPerComponent()) {
            case 1:
              img = unpack1BitRgb(img, convertToBGRA, nextGenI4);
              break;
            case 4:
              img = unpack4BitRgb(img, convertToBGRA, nextGenI4);
              break;
            case 8:
              // 8-bit RGB stays at 3 bytes per pixel when there is neither force32 nor a mask. Its
              // rows are rewritten only when nextGenI4 is set, and only that rewrite performs the
              // BGR swap. Otherwise an opaque alpha byte is added to each pixel.
              if (!force32bit && !hasMask || calibrated) {
                if (nextGenI4) {
                  img = alignStride(img, convertToBGRA);
                }
              } else {
                img = expandRgbToRgba(img, convertToBGRA);
              }
              break;
            case 16:
              // 16-bit RGB is first reduced to 8 bits. When a mask follows, the swap and padding
              // are skipped there, because expandRgbToRgba adds alpha and performs the swap
              // itself.
              img = reduce16BitRgb(img, convertToBGRA && !hasMask, nextGenI4 && !hasMask); // if final image has alpha channel then do one more layer later
              if (hasMask) {
                img = expandRgbToRgba(img, convertToBGRA);
              }
              break;
            default:
              img = null;
              break;
            }
        break;
      case CMYK:
            switch (img.getBitsPerComponent()) {
            case 8:
              // 8-bit CMYK is converted pixel by pixel. It produces 4-byte pixels when a mask or
              // force32 is set, and 3-byte pixels otherwise.
              img = convertCmykToRgb(img, hasMask || force32bit, convertToBGRA, nextGenI4);
              // chromaKeyMask for CMYK represented by 4 int for first color and 4 int for second color (values from 0..255)
              if (chromaKeyMask != null && chromaKeyMask.length == 8) {
                // Both key colours go through the same CMYK-to-RGB routine as the pixels and are
                // rounded to 0..255, giving [r1 g1 b1 r2 g2 b2] in place of the 8-value CMYK key.
                int[] rgbMask = new int[6];
                double[] cmyk = new double[4];
                double[] rgb = new double[3];
                cmyk[0] = chromaKeyMask[0]/255.0; cmyk[1] = chromaKeyMask[1]/255.0;
                cmyk[2] = chromaKeyMask[2]/255.0; cmyk[3] = chromaKeyMask[3]/255.0;
                PDFColorUtility.convertCmykToRgb(cmyk, 0, rgb);
                rgbMask[0] = (int)(rgb[0]*255.0+0.5);
                rgbMask[1] = (int)(rgb[1]*255.0+0.5);
                rgbMask[2] = (int)(rgb[2]*255.0+0.5);
                cmyk[0] = chromaKeyMask[4]/255.0; cmyk[1] = chromaKeyMask[5]/255.0;
                cmyk[2] = chromaKeyMask[6]/255.0; cmyk[3] = chromaKeyMask[7]/255.0;
                PDFColorUtility.convertCmykToRgb(cmyk, 0, rgb);
                rgbMask[3] = (int)(rgb[0]*255.0+0.5);
                rgbMask[4] = (int)(rgb[1]*255.0+0.5);
                rgbMask[5] = (int)(rgb[2]*255.0+0.5);
                chromaKeyMask = rgbMask;
              }
              break;
            default:
              img = null;
              break;
            }
        break;
      case INDEXED:
            // Without a key, the range [256 256] matches no index 0..255, so every entry gets
            // alpha 255. With Mask [2 5], entries 2 through 5 get alpha 0.
            boolean hasChromaKeyMaskBeforeConversion = chromaKeyMask != null;
            if(chromaKeyMask == null) {
              chromaKeyMask = new int[] { 256, 256 };
            }
            int chromaKeyIndex = 0;
            PDFIndexedColorSpace ms = cs instanceof PDFIndexedColorSpace ? (PDFIndexedColorSpace) cs : null;
            ms.init();
            byte[] oldc = ms.getRgbColorTable();
            int cpos = 0;
            // At most 256 entries are filled, limited both by the colour count and by the RGB
            // table length divided by 3. Entries beyond that stay all zero, including alpha.
            int len = Math.min(256, Math.min(ms.getColorCount(), oldc.length / 3));
            p = new byte[256 * 4];
            for (int i = 0; i < len * 4; i += 4) {
              System.arraycopy(oldc, cpos, p, i, 3);
              p[i + 3] = (byte) ((chromaKeyIndex >= chromaKeyMask[0] &&
                  chromaKeyIndex <= chromaKeyMask[1])?0:255);
              cpos += 3;
              ++chromaKeyIndex;
            }
            // Expansion to RGBA happens only for a mask image without a colour key. The R/B swap
            // is applied to the palette before expansion, so the pixels come out as BGRA; the
            // palette-only path below keeps RGB order.
            if ((hasMask) && (!hasChromaKeyMaskBeforeConversion)) {
              if (convertToBGRA) {
                byte b;
                for (int i = 0; i < p.length; i += 4) {
                  b = p[i];
                  p[i] = p[i + 2];
                  p[i + 2] = b;
                }
              }
              img = expandIndexed(img, p);
            } else {
              // the palette carries the chroma key, so the key mask is dropped
              img.setChromaKeyMask(null);
              hasMask = false;
              img.setPalette(p);
              if (nextGenI4) {
                img = alignRowStride(img);
              }
            }
        break;
      case SEPARATION:
            PDFSeparationColorSpace scs = (PDFSeparationColorSpace) cs;
            double[] dcolor = new double[1];
            // create palette
            switch (img.getBitsPerComponent()) {
            case 1:
            case 2:
            case 4:
            case 8:
              // A Separation space gets 2^bpc palette entries, entry j holding tint j/(2^bpc-1).
              // For example, 2 bits give tints 0, 1/3, 2/3 and 1. Other depths leave p null.
              int ncolors = 1 << img.getBitsPerComponent();
              p = new byte[ncolors * 4];
              for (int j = 0; j < ncolors; j++) {
                dcolor[0] = j / (double) (ncolors - 1);
                scs.convertToRgb(dcolor, 0, p, j * 4);
                p[j * 4 + 3] = -1;
              }
              break;
            default:
              break;
            }
            // handle mask
            if (hasMask) {
              // expandIndexed maps packed indexes through the palette into RGBA. For depths it
              // does not handle, the image is returned unchanged.
              img = expandIndexed(img, p);
            } else {
              img.setPalette(p);
              if (nextGenI4) {
                img = alignRowStride(img);
              }
            }
        break;
      case DEVICEN:
            // a single component uses a palette, more components are converted to RGB(A)
            PDFDeviceNColorSpace dcs = (PDFDeviceNColorSpace) cs;
            double[] dComp = new double[dcs.getColorComponentCount()];
            p = new byte[256 * 4];
            if (dcs.getColorComponentCount() == 1) {
              // The single-component palette has 256 entries, one per 8-bit sample value, built
              // from tint j/255.
              for (int j = 0; j < 256; j++) {
                dComp[0] = j / 255.0;
                dcs.convertToRgb(dComp, 0, p, j * 4);
                p[j * 4 + 3] = -1;
              }
              if (hasMask) {
                img = expand8BitIndexed(img, p);
              } else {
                img.setPalette(p);
                if (nextGenI4) {
                  img = alignRowStride(img);
                }
              }
            } else {
              // prepare for colors conversion
              dcs.prepareForImageColorConversion();
              // convert pixel by pixel
              int w = img.getWidth();
              int h = img.getHeight();
              byte[] is = ((PDFImageStream)img.getImageStream()).getStrips()[0];
              // outie is 4 bytes per pixel when a mask is present and 3 otherwise. Input pixels
              // are packed without row padding, so pixel (x, y) starts at (y*w + x)*ncomp; for
              // example, (2, 1) at width 10 with 3 components starts at byte 36. Only strip 0 is
              // converted.
              int outie = hasMask ? 4 : 3;
              byte[] os = new byte[w*h*outie];
              int ncomp = dcs.getColorComponentCount();
              for (int j=0; j<h; j++) {
                for (int i=0; i<w; i++) {
                  int offs = (j*w+i)*ncomp;
                  os[(j*w+i)*outie+outie-1] = -1; // opaque alpha
                  dcs.convertImageSamplesToRgb(is, offs, ncomp, os, (j*w+i)*outie);
                }
              }
              ((PDFImageStream)img.getImageStream()).getStrips()[0] = os;
            }
        break;
      case LAB:
            switch (img.getBitsPerComponent()) {
            case 8:
              // 8-bit Lab is converted to RGB, with 4-byte pixels when a mask or force32 is set.
              // Other depths return null.
              img = convertLabToRgb(img, hasMask || force32bit, convertToBGRA, nextGenI4);
              break;
            default:
              img = null;
              break;
            }
        break;
      default:
        img = null;
        break;
    }

    // handle mask only if not already handled above (chroma key mask)
    if (hasMask && (img != null)) {
      if ((img.getMask() != null) && (img.getMask().getImageStream() != null)) {
        switch (img.getMask().getBitsPerComponent()) {
        case 1:
          img = applyMaskAlpha(img, nextGenNative);
          break;
        case 8:
          img = applySoftMask(img);
          break;
        case 16:
          img = applyMask16Bit(img);
          break;
        }
      } else {
        // handle chroma key mask
        if (chromaKeyMask != null) {
          img = applyChromaKeyMask(img, chromaKeyMask);
        }
      }
    }

    return img;
  }

  /**
   * Adds an opaque alpha byte after each RGB triple of strip 0, which must be tightly packed at
   * w*h*3 bytes. For example, a 2x1 image goes from 6 bytes to 8. The R/B swap is then done on the
   * new array.
   */
  private static PDFVisualImage expandRgbToRgba(PDFVisualImage img, boolean convertToBGRA) {
    PDFImageStream is = (PDFImageStream) img.getImageStream();
    byte[] data = is.getStrips()[0];
    byte[] data2 = new byte[img.getWidth() * img.getHeight() * 4];
    int a = 0;
    for (int i = 0; i < data.length; i += 3) {
        System.arraycopy(data, i, data2, a, 3);
        data2[a + 3] = -1;
        a += 4;
    }
    is.getStrips()[0] = data2;
    if (convertToBGRA) {
      byte b;
      for (int i = 0; i < data2.length; i+=4) {
        b = data2[i];
        data2[i] = data2[i + 2];
        data2[i + 2] = b;
      }
    }
    return img;
  }

  /**
   * Keeps the first byte of each 16-bit sample, which is the high byte for PDF's big-endian
   * samples: bytes 0, 2 and 4 of each 6-byte pixel. Output rows are w*3 bytes, rounded up to a
   * multiple of 4 when align4 is set; for example, width 5 gives 15, then 16.
   */
  private static PDFVisualImage reduce16BitRgb(PDFVisualImage img, boolean convertToBGRA, boolean align4) {
    PDFImageStream is = (PDFImageStream)img.getImageStream();
    byte[] is_data = is.getStrips()[0];
    int idp = 0; int isp = 0; int stride_i = img.getWidth() * 6; int stride_o = img.getWidth() * 3;
    if (align4)
      stride_o = (stride_o + 3) / 4 * 4;
    byte[] data2 = new byte[stride_o * img.getHeight()];
    // adjust stride
    for (int y=0; y<img.getHeight(); y++) {
      for (int x=0; x<img.getWidth(); x++) {
        isp = y * stride_i + 6*x;
        idp = y * stride_o + 3*x;
        data2[idp] = is_data[isp];
        data2[idp+1] = is_data[isp+2];
        data2[idp+2] = is_data[isp+4];
      }
    }
    is.getStrips()[0] = data2;
    img.setBitsPerComponent(8);
    // convert to BGR if desired
    if (convertToBGRA) {
      byte b;
      for (int y=0; y<img.getHeight(); y++) {
        for (int x=0; x<img.getWidth(); x++) {
          isp = y * stride_o + 3*x;
          b = data2[isp];
          data2[isp] = data2[isp+2];
          data2[isp+2] = b;
        }
      }
    }
    return img;
  }

  /**
   * Reads three 1-bit components per pixel in sequence; a bit of 1 becomes 255 and a bit of 0
   * becomes 0. bsr.init() is called at the start of each row. Output rows are w*3 bytes, padded to
   * a multiple of 4 when align4 is set.
   */
  private static PDFVisualImage unpack1BitRgb(PDFVisualImage img, boolean convertToBGRA, boolean align4) {
    PDFImageStream is = (PDFImageStream) img.getImageStream();
    byte[] is_data = is.getStrips()[0];
    int stride_o = (img.getWidth() * 3 + 1) / 2;
    int stride_d = img.getWidth() * 3;
    if (align4)
        stride_d = (stride_d + 3) / 4 * 4;
    byte[] data2 = new byte[stride_d * img.getHeight()];
    MemoryStream mas = new MemoryStream(is_data);
    BitStreamReader bsr = new BitStreamReader(mas);
    int idp = 0;
    for (int y = 0; y < img.getHeight(); y++) {
      bsr.init();
      for (int x = 0; x < img.getWidth(); x++) {
        byte R = (byte)(bsr.readBits(1)*255);
        byte G = (byte)(bsr.readBits(1)*255);
        byte B = (byte)(bsr.readBits(1)*255);
        idp = y * stride_d + 3*x;
        data2[idp] = R;
        data2[idp+1] = G;
        data2[idp+2] = B;
      }
    }
    is.getStrips()[0] = data2;
    if (convertToBGRA) {
      byte b;
      for (int y=0; y<img.getHeight(); y++) {
        for (int x=0; x<img.getWidth(); x++) {
          idp = y * stride_d + 3*x;
          b = data2[idp];
          data2[idp] = data2[idp+2];
          data2[idp+2] = b;
        }
      }
    }
    return img;
  }

  /**
   * Each pixel takes 12 bits, so two pixels fill exactly 3 bytes. Pixel 0 uses byte 0 high, byte 0
   * low and byte 1 high; pixel 1 uses byte 1 low, byte 2 high and byte 2 low, so isp grows by 1
   * and then by 2. Multiplying a nibble by 17 stretches 0..15 to 0..255, so 0xA becomes 170.
   */
  private static PDFVisualImage unpack4BitRgb(PDFVisualImage img, boolean convertToBGRA, boolean align4) {
    PDFImageStream is = (PDFImageStream)img.getImageStream();
    byte[] is_data = is.getStrips()[0];
    // Input rows hold (w*3+1)/2 bytes; for example, width 3 needs 9 nibbles, which round up to 5
    // bytes.
    int idp = 0; int isp = 0; int stride_i = (img.getWidth() * 3 + 1) / 2; int stride_o = img.getWidth() * 3;
    if (align4)
      stride_o = (stride_o + 3) / 4 * 4;
    byte[] data2 = new byte[stride_o * img.getHeight()];
    // adjust stride
    for (int y=0; y<img.getHeight(); y++) {
      isp = 0;
      boolean lown = false;
      for (int x=0; x<img.getWidth(); x++) {
        byte R=0, G=0, B=0;
        if (lown) {
          R = (byte)(((is_data[y*stride_i+isp]    )&0xF)*17);
          G = (byte)(((is_data[y*stride_i+isp+1]>>4)&0xF)*17);
          B = (byte)(((is_data[y*stride_i+isp+1]  )&0xF)*17);
          ++isp;
        } else {
          R = (byte)(((is_data[y*stride_i+isp]>>4)&0xF)*17);
          G = (byte)(((is_data[y*stride_i+isp]   )&0xF)*17);
          B = (byte)(((is_data[y*stride_i+isp+1]>>4)&0xF)*17);
        }
        ++isp;
        lown = !lown;
        idp = y * stride_o + 3*x;
        data2[idp] = R;
        data2[idp+1] = G;
        data2[idp+2] = B;
      }
    }
    is.getStrips()[0] = data2;
    // convert to BGR if desired
    if (convertToBGRA) {
      byte b;
      for (int y=0; y<img.getHeight(); y++) {
        for (int x=0; x<img.getWidth(); x++) {
          isp = y * stride_o + 3*x;
          b = data2[isp];
          data2[isp] = data2[isp + 2];
          data2[isp + 2] = b;
        }
      }
    }
    return img;
  }

  /**
   * Pads each row of 3-byte pixels to a multiple of 4 bytes; for example, width 5 goes from 15 to
   * 16. Rows are copied only when the two widths differ. The swap loop then walks only the pixel
   * bytes of each row and skips the padding.
   */
  private static PDFVisualImage alignStride(PDFVisualImage img, boolean convertToBGRA) {
    PDFImageStream is_ = (PDFImageStream)img.getImageStream();
    // adjust stride
    int stride_o = (img.getWidth() * 3 + 3) / 4 * 4;
    int stride_d = img.getWidth() * 3;
    if (stride_o != stride_d) {
      byte[] is_data = is_.getStrips()[0];
      byte[] data2 = new byte[stride_o * img.getHeight()];
      for (int y=0; y<img.getHeight(); y++) {
        System.arraycopy(is_data, y * stride_d, data2, y * stride_o, stride_d);
      }
      is_.getStrips()[0] = data2;
    }
    // convert to BGR if desired
    if (convertToBGRA) {
      byte[] data2 = is_.getStrips()[0];
      byte b;
      for (int y=0; y<img.getHeight(); y++) {
        for (int x=0; x<stride_d; x+=3) {
          int idp = y * stride_o + x;
          b = data2[idp];
          data2[idp] = data2[idp+2];
          data2[idp+2] = b;
        }
      }
    }
    return img;
  }

  /**
   * Keeps the first byte of each 16-bit gray sample, shrinking rows from width*2 bytes to width
   * bytes (padded to a multiple of 4 when align4 is set). The depth is then set to 8.
   */
  private static PDFVisualImage reduce16BitGray(PDFVisualImage img, boolean align4) {
    PDFImageStream is = (PDFImageStream)img.getImageStream();
    byte[] is_data = is.getStrips()[0];
    int idp = 0; int isp = 0; int stride_i = img.getWidth() * 2; int stride_o = img.getWidth();
    if (align4)
      stride_o = (stride_o + 3) / 4 * 4;
    byte[] data2 = new byte[stride_o * img.getHeight()];
    // adjust stride
    for (int y=0; y<img.getHeight(); y++) {
      for (int x=0; x<img.getWidth(); x++) {
        isp = y * stride_i + 2*x;
        idp = y * stride_o + x;
        data2[idp] = is_data[isp];
      }
    }
    is.getStrips()[0] = data2;
    img.setBitsPerComponent(8);
    return img;
  }

  /** Expands a 1-, 2-, 4- or 8-bit image of palette indexes through the palette; other depths are left as they are. */
  private static PDFVisualImage expandIndexed(PDFVisualImage img, byte[] p) {
    switch (img.getBitsPerComponent()) {
    case 1:
      return expand1BitIndexed(img, p);
    case 2:
      return expand2BitIndexed(img, p);
    case 4:
      return expand4BitIndexed(img, p);
    case 8:
      return expand8BitIndexed(img, p);
    default:
      return img;
    }
  }

  /**
   * Rows hold (w+7)/8 bytes, and pixel x uses bit 7 - x%8 of byte x/8, so the most significant bit
   * comes first. For example, width 10 gives 2-byte rows, and x = 9 reads bit 6 of byte 1. The
   * output is unpadded at w*h*4 bytes.
   */
  private static PDFVisualImage expand1BitIndexed(PDFVisualImage img, byte[] p) {
    PDFImageStream is = (PDFImageStream)img.getImageStream();
    byte[] is_data = is.getStrips()[0];
    byte[] data2 = new byte[img.getWidth() * img.getHeight() * 4];
    int stride = (img.getWidth() + 7) / 8; int offs = 0; int offs2 = 0;
    for (int y=0; y<img.getHeight(); y++) {
      for (int x=0; x<img.getWidth(); x++) {
        int index = (is_data[y*stride+x/8] >> (7-(x%8)))&0x1;
        System.arraycopy(p, 4*index, data2, 4*(y*img.getWidth()+x), 4);
      }
    }
    is.getStrips()[0] = data2;
    return img;
  }

  /**
   * Four pixels per byte, the first in the top two bits, with rows of (w+3)/4 bytes. For example,
   * x = 5 reads byte 1 shifted right by 6 - 2 = 4.
   */
  private static PDFVisualImage expand2BitIndexed(PDFVisualImage img, byte[] p) {
    PDFImageStream is = (PDFImageStream)img.getImageStream();
    byte[] is_data = is.getStrips()[0];
    byte[] data2 = new byte[img.getWidth() * img.getHeight() * 4];
    int stride = (img.getWidth() + 3) / 4; int offs = 0; int offs2 = 0;
    for (int y=0; y<img.getHeight(); y++) {
      for (int x=0; x<img.getWidth(); x++) {
        int index = (is_data[y*stride+x/4] >> (6-2*(x%4)))&0x3;
        System.arraycopy(p, 4*index, data2, 4*(y*img.getWidth()+x), 4);
      }
    }
    is.getStrips()[0] = data2;
    return img;
  }

  /**
   * Two pixels per byte, high nibble first, with rows of (w+1)/2 bytes. For example, x = 3 reads
   * the low nibble of byte 1.
   */
  private static PDFVisualImage expand4BitIndexed(PDFVisualImage img, byte[] p) {
    PDFImageStream is = (PDFImageStream)img.getImageStream();
    byte[] is_data = is.getStrips()[0];
    byte[] data2 = new byte[img.getWidth() * img.getHeight() * 4];
    int stride = (img.getWidth() + 1) / 2; int offs = 0; int offs2 = 0;
    for (int y=0; y<img.getHeight(); y++) {
      for (int x=0; x<img.getWidth(); x++) {
        int index = (is_data[y*stride+x/2] >> (4-4*(x%2)))&0xF;
        System.arraycopy(p, 4*index, data2, 4*(y*img.getWidth()+x), 4);
      }
    }
    is.getStrips()[0] = data2;
    return img;
  }

  /**
   * One index per byte. The whole strip is walked as contiguous pixels, so its rows must be
   * unpadded and it may hold at most w*h bytes to fit the w*h*4 output.
   */
  private static PDFVisualImage expand8BitIndexed(PDFVisualImage img, byte[] p) {
    PDFImageStream is_ = (PDFImageStream)img.getImageStream();
    byte[] is_data = is_.getStrips()[0];
    // build RGBA output
    byte[] data2 = new byte[img.getWidth() * img.getHeight() * 4];
    // do mapping
    for (int i=0; i<is_data.length; i++) {
      System.arraycopy(p, 4*((int)is_data[i]&0xFF), data2, 4*i, 4);
    }
    // update strip pointer
    is_.getStrips()[0] = data2;
    return img;
  }

  /**
   * Pads rows of packed indexes to a multiple of 4 bytes; for example, 1-bit width 20 goes from 3
   * bytes to 4. At other depths the stride is 0, which already counts as aligned, so the data is
   * left unchanged.
   */
  private static PDFVisualImage alignRowStride(PDFVisualImage img) {
    int stride_o = 0;
    switch (img.getBitsPerComponent()) {
    case 1: stride_o = (img.getWidth()+7)/8; break;
    case 2: stride_o = (img.getWidth()+3)/4; break;
    case 4: stride_o = (img.getWidth()+1)/2; break;
    case 8: stride_o = img.getWidth(); break;
    default:break;
    }
    int stride_d = (stride_o + 3) / 4 * 4;
    if (stride_o != stride_d) {
      PDFImageStream is_ = (PDFImageStream)img.getImageStream();
      byte[] is_data = is_.getStrips()[0];
      byte[] data2 = new byte[stride_d * img.getHeight()];
      for (int y=0; y<img.getHeight(); y++) {
        System.arraycopy(is_data, y * stride_o, data2, y * stride_d, stride_o);
      }
      is_.getStrips()[0] = data2;
    }
    return img;
  }

  /**
   * Reads 4 bytes per pixel as C, M, Y, K in 0..1, converts them with PDFColorUtility and rounds
   * each channel as value*255 + 0.5. Only 3-byte output is padded for align4, because 4-byte rows
   * are already multiples of 4. The swap touches pixel bytes only.
   */
  private static PDFVisualImage convertCmykToRgb(PDFVisualImage img, boolean convertToRgba, boolean convertToBGRA, boolean align4) {
    PDFImageStream is = (PDFImageStream)img.getImageStream();

    int w = img.getWidth();
    int h = img.getHeight();
    int comps = convertToRgba ? 4 : 3;
    byte[] rgba = new byte[comps];
    if (convertToRgba) {
      rgba[3] = -1;
    }
    int stride = w * comps;
    if (align4 && !convertToRgba)
      stride = (w * 3 + 3) / 4 * 4;
    // build output data
    byte[] data = is.getStrips()[0];
    byte[] data2 = new byte[stride * h];
    // do conversion
    int is_stride = w * 4;
    double[] cmyk = new double[4];
    double[] rgb = new double[3];
    double C, M, Y, K, R, G, B;
    C=M=Y=K=0.0;
    for (int y=0; y<h; y++) {
      int is_idx = y * is_stride;
      int idx = y * stride;
      int is_i = 0;
      int i = 0;
      while (is_i < is_stride) {
        C = (data[is_idx+is_i]&0xFF)/255.0; M = (data[is_idx+is_i+1]&0xFF)/255.0;
        Y = (data[is_idx+is_i+2]&0xFF)/255.0; K = (data[is_idx+is_i+3]&0xFF)/255.0;
        cmyk[0] = C; cmyk[1] = M; cmyk[2] = Y; cmyk[3] = K;
        PDFColorUtility.convertCmykToRgb(cmyk, 0, rgb);
        R = rgb[0]; G = rgb[1]; B = rgb[2];
        rgba[0] = (byte)(R*255.0+0.5);
        rgba[1] = (byte)(G*255.0+0.5);
        rgba[2] = (byte)(B*255.0+0.5);
        System.arraycopy(rgba, 0, data2, idx+i, comps);
        is_i += 4;
        i += comps;
      }
    }
    // be sure data2 are BGRA if requested
    if (convertToBGRA) {
      int bytesPerRow = w*comps;
      for (int y=0; y<h; y++) {
        int off = y * stride;
        byte b;
        for (int x=0; x<bytesPerRow; x+=comps) {
          b = data2[off+x];
          data2[off+x] = data2[off+x+2];
          data2[off+x+2] = b;
        }
      }
    }
    // update strip
    is.getStrips()[0] = data2;
    return img;
  }

  /**
   * Uses the same per-pixel loop as the CMYK conversion, but reads 3-byte input and converts it
   * with a freshly constructed PDFCalRgbColorSpace rather than the image's own colour space
   * object.
   */
  private static PDFVisualImage convertCalRgb(PDFVisualImage img, boolean convertToRgba, boolean convertToBGRA, boolean align4) {
    PDFImageStream is = (PDFImageStream)img.getImageStream();

    int w = img.getWidth();
    int h = img.getHeight();
    int comps = convertToRgba ? 4 : 3;
    byte[] rgba = new byte[comps];
    if (convertToRgba) {
      rgba[3] = -1;
    }
    int stride = w * comps;
    if (align4 && !convertToRgba)
      stride = (w * 3 + 3) / 4 * 4;
    // build output data
    byte[] data2 = new byte[stride * h];
    // do conversion
    int is_stride = w * 3;
    byte[] data = is.getStrips()[0];
    double[] d = new double[3];
    PDFCalRgbColorSpace cs = new PDFCalRgbColorSpace();
    for (int y=0; y<h; y++) {
      int is_idx = y * is_stride;
      int idx = y * stride;
      int is_i = 0;
      int i = 0;
      while (is_i < is_stride) {
        d[0] = (data[is_idx+is_i]&0xFF)/255.0;
        d[1] = (data[is_idx+is_i+1]&0xFF)/255.0;
        d[2] = (data[is_idx+is_i+2]&0xFF)/255.0;
        cs.convertToRgb(d, 0, rgba, 0);
        System.arraycopy(rgba, 0, data2, idx+i, comps);
        is_i += 3;
        i += comps;
      }
    }
    // be sure data2 are BGRA if requested
    if (convertToBGRA) {
      int bytesPerRow = w*comps;
      for (int y=0; y<h; y++) {
        int off = y * stride;
        byte b;
        for (int x=0; x<bytesPerRow; x+=comps) {
          b = data2[off+x];
          data2[off+x] = data2[off+x+2];
          data2[off+x+2] = b;
        }
      }
    }
    // update strip
    is.getStrips()[0] = data2;
    return img;
  }

  /**
   * Scales byte 0 to L in 0..100 and shifts bytes 1 and 2 by -128 to get a and b. For example,
   * bytes (255, 128, 0) give (100, 0, -128), which a new PDFLabColorSpace converts to RGB.
   */
  private static PDFVisualImage convertLabToRgb(PDFVisualImage img, boolean convertToRgba, boolean convertToBGRA, boolean align4) {
    PDFImageStream is = (PDFImageStream)img.getImageStream();

    int w = img.getWidth();
    int h = img.getHeight();
    int comps = convertToRgba ? 4 : 3;
    byte[] rgba = new byte[comps];
    if (convertToRgba) {
      rgba[3] = -1;
    }
    int stride = w * comps;
    if (align4 && !convertToRgba)
      stride = (w * 3 + 3) / 4 * 4;
    // build output data
    byte[] data = is.getStrips()[0];
    byte[] data2 = new byte[stride * h];
    // do conversion
    int is_stride = w * 3;
    double[] d = new double[3];
    PDFLabColorSpace cs = new PDFLabColorSpace();
    for (int y=0; y<h; y++) {
      int is_idx = y * is_stride;
      int idx = y * stride;
      int is_i = 0;
      int i = 0;
      while (is_i < is_stride) {
        d[0] = (data[is_idx+is_i]&0xFF)/255.0*100.0;
        d[1] = (data[is_idx+is_i+1]&0xFF) - 128;
        d[2] = (data[is_idx+is_i+2]&0xFF) - 128;
        cs.convertToRgb(d, 0, rgba, 0);
        System.arraycopy(rgba, 0, data2, idx+i, comps);
        is_i += 3;
        i += comps;
      }
    }
    // be sure data2 are BGRA if requested
    if (convertToBGRA) {
      int bytesPerRow = w*comps;
      for (int y=0; y<h; y++) {
        int off = y * stride;
        byte b;
        for (int x=0; x<bytesPerRow; x+=comps) {
          b = data2[off+x];
          data2[off+x] = data2[off+x+2];
          data2[off+x+2] = b;
        }
      }
    }
    // update strip
    is.getStrips()[0] = data2;
    return img;
  }

  /**
   * mask holds [min max] pairs for channels 0, 1 and 2 of each 4-byte pixel in strip 0. A pixel
   * inside all three ranges gets alpha 0. The channels are compared in stored order, so for BGRA
   * data the first pair tests blue.
   */
  private static PDFVisualImage applyChromaKeyMask(PDFVisualImage img, int[] mask) {
    byte[] rgba = ((PDFImageStream)img.getImageStream()).getStrips()[0];

    for(int i=0; i < rgba.length; i+=4) {
      if((((int)rgba[i]&0xFF) >= mask[0] && ((int)rgba[i]&0xFF) <= mask[1]) &&
          (((int)rgba[i+1]&0xFF) >= mask[2] && ((int)rgba[i+1]&0xFF) <= mask[3]) &&
          (((int)rgba[i+2]&0xFF) >= mask[4] && ((int)rgba[i+2]&0xFF) <= mask[5])){
        rgba[i+3] = 0;
      }
    }
    return img;
  }

  /**
   * Merges a 1-bit stencil into alpha, where a set bit gives 0xFF and a clear bit gives 0. Outside
   * next-gen mode only images whose size equals the mask's are changed.
   */
  private static PDFVisualImage applyMaskAlpha(PDFVisualImage img, boolean nextGen) {
    PDFImageStream is = (PDFImageStream) img.getImageStream();
    byte[] rgba = is.getStrips()[0];
    byte[] mask = ((PDFImageStream)(img.getMask().getImageStream())).getStrips()[0];
    int h = img.getHeight();
    int w = img.getWidth();
    boolean useMaskInt = false;
    // When sizes differ: an image no larger than the mask in both directions is scaled up to the
    // mask size (nearest neighbour from 16x16 upward, bilinear below). Otherwise the mask is
    // resampled to the image size, giving one 0..255 byte per pixel.
    if (nextGen) {

      if (w != img.getMask().getWidth() || h != img.getMask().getHeight()) {
        if ((w <= img.getMask().getWidth()) && (h <= img.getMask().getHeight())) {
          if ((w >= img.getMask().getWidth()) && (h >= img.getMask().getHeight())) {
            mask = resampleBilinear1Bit(mask, img.getMask().getWidth(), img.getMask().getHeight(), w, h);
            useMaskInt = true;
          } else {
            // resample the image to the mask size
            if ((w >= 16) && (h >= 16)) {
              rgba = resampleNearest(rgba, w, h, img.getMask().getWidth(), img.getMask().getHeight());
            } else {
              rgba = resampleBilinearRgba(rgba, w, h, img.getMask().getWidth(), img.getMask().getHeight());
            }
            is.getStrips()[0] = rgba;
            img.setWidth(img.getMask().getWidth());
            w = img.getMask().getWidth();
            img.setHeight(img.getMask().getHeight());
            h = img.getMask().getHeight();
          }
        } else {
          // resample the mask to the image size
          mask = resampleBilinear1Bit(mask, img.getMask().getWidth(), img.getMask().getHeight(), w, h);
          useMaskInt = true;
        }
      }

      // resampled masks hold one byte per pixel, others one bit per pixel
      if (useMaskInt) {
        for (int row=0; row<h; row++) {
          int rowO = row * w;
          for (int col=0; col<w; col++) {
            rgba[4*(rowO+col)+3] = mask[rowO+col];
          }
        }
      } else {
        // Unresampled masks are still packed at (w+7)/8 bytes per row, so each alpha byte comes
        // from a single bit.
        int stride = (w+7)/8;
        for (int row=0; row<h; row++) {
          int rowO = row * w;
          int rowM = row * stride;
          for (int col=0; col<w; col++) {
            int bit = (mask[rowM+col/8] >> (7 - (col % 8)))&0x1;
            rgba[4*(rowO+col)+3] = (byte)(bit*0xFF);
          }
        }
      }
    }

    // shortcut for identity stencil->stencil
    if (w == img.getMask().getWidth() && h == img.getMask().getHeight()) {
      // Runs whenever image and mask sizes match after the step above, in next-gen mode or not. It
      // writes alpha from the packed bits and detaches the mask. When only the mask was resampled,
      // the sizes still differ and the mask stays attached.
      int stride = (w+7)/8;
      for (int row=0; row<h; row++) {
        int rowO = row * w;
        int rowM = row * stride;
        for (int col=0; col<w; col++) {
          int bit = (mask[rowM+col/8] >> (7 - (col % 8)))&0x1;
          rgba[4*(rowO+col)+3] = (byte)(bit*0xFF);
        }
      }
      img.setMask(null);
    }

    return img;
  }

  private static PDFVisualImage applySoftMask(PDFVisualImage img) {
    PDFImageStream is = (PDFImageStream) img.getImageStream();
    byte[] rgba = is.getStrips()[0];
    byte[] mask = ((PDFImageStream)(img.getMask().getImageStream())).getStrips()[0];
    int h = img.getHeight();
    int w = img.getWidth();
    // Size handling: a 1x1 image is replicated to the mask size. An image at least as large as the
    // mask has the mask resampled to it. A smaller image from 16x16 upward also has the mask
    // resampled down, while a smaller image below that is scaled up bilinearly. An image larger in
    // only one direction has the mask resampled.
    if (w != img.getMask().getWidth() || h != img.getMask().getHeight()) {
      if ((w <= img.getMask().getWidth()) && (h <= img.getMask().getHeight())) {
        if ((w == 1) && (h == 1)) {
          // replicate the single pixel to the mask size
          byte[] rgba_ = new byte[img.getMask().getWidth()*img.getMask().getHeight()*4];
          for (int offset=0; offset<rgba_.length; offset+=4) {
            System.arraycopy(rgba, 0, rgba_, offset, 4);
          }
          rgba = rgba_;
          is.getStrips()[0] = rgba;
          img.setWidth(img.getMask().getWidth());
          w = img.getMask().getWidth();
          img.setHeight(img.getMask().getHeight());
          h = img.getMask().getHeight();
        } else if ((w >= img.getMask().getWidth()) && (h >= img.getMask().getHeight())) {
          mask = resampleBilinearGray(mask, img.getMask().getWidth(), img.getMask().getHeight(), w, h);
        } else {
          if ((w >= 16) && (h >= 16)) {
            mask = resampleBilinearGray(mask, img.getMask().getWidth(), img.getMask().getHeight(), w, h);
          } else {
            rgba = resampleBilinearRgba(rgba, w, h, img.getMask().getWidth(), img.getMask().getHeight());
            is.getStrips()[0] = rgba;
            img.setWidth(img.getMask().getWidth());
            w = img.getMask().getWidth();
            img.setHeight(img.getMask().getHeight());
            h = img.getMask().getHeight();
          }
        }
      } else {
        // resample the mask to the image size
        mask = resampleBilinearGray(mask, img.getMask().getWidth(), img.getMask().getHeight(), w, h);
      }
    }

    // Each mask byte becomes the alpha of the matching pixel, unpadded at row*w + col. The mask is
    // then detached so it is not applied again.
    for (int row=0; row<h; row++) {
      int rowO = row * w;
      for (int col=0; col<w; col++) {
        rgba[4*(rowO+col)+3] = mask[rowO+col];
      }
    }
    img.setMask(null);

    return img;
  }

  private static PDFVisualImage applyMask16Bit(PDFVisualImage img) {
    // Keeps the first byte of each 16-bit mask sample, the high byte for PDF's big-endian samples,
    // and then merges it as an 8-bit soft mask. The mask image's strip is replaced, but its
    // recorded depth stays 16.
    PDFImageStream is = (PDFImageStream) img.getMask().getImageStream();
    byte[] rgba = is.getStrips()[0];
    byte[] mask = new byte[img.getMask().getWidth()*img.getMask().getHeight()];
    for (int i=0; i<rgba.length/2; i++) {
      mask[i] = rgba[2*i];
    }
    is.getStrips()[0] = mask;
    return applySoftMask(img);
  }

  /**
   * Output pixel (x, y) takes source pixel (floor(x*w/W), floor(y*h/H)); for example, w = 4 and W
   * = 8 map x = 5 to 2. Alpha is set to 0xFF whatever the source alpha was.
   */
  private static byte[] resampleNearest(byte[] rgba, int w, int h, int W, int H) {
    byte[] rgba2 = new byte[W*H*4];
    double sX = W/(double)w;
    double sY = H/(double)h;
    for (int y=0; y<H; y++) {
      for (int x=0; x<W; x++) {
        int x1 = (int)(x/sX);
        int y1 = (int)(y/sY);
        rgba2[4*(y*W+x)+0] = rgba[4*(y1*w+x1)+0];
        rgba2[4*(y*W+x)+1] = rgba[4*(y1*w+x1)+1];
        rgba2[4*(y*W+x)+2] = rgba[4*(y1*w+x1)+2];
        rgba2[4*(y*W+x)+3] = (byte)0xFF;
      }
    }
    return rgba2;
  }

  /**
   * Bilinear scaling: x/sX splits into a column x1_ and a fraction dx, and the neighbour indexes
   * are clamped at the last column and row. For example, w = 2 and W = 4 put x = 1 halfway between
   * values 100 and 200, giving 150. Alpha is set to 0xFF.
   */
  private static byte[] resampleBilinearRgba(byte[] rgba, int w, int h, int W, int H) {
    byte[] rgba2 = new byte[W*H*4];
    double sX = W/(double)w;
    double sY = H/(double)h;
    for (int y=0; y<H; y++) {
      for (int x=0; x<W; x++) {
        double x1 = x/sX;
        double y1 = y/sY;
        int x1_ = (int)Math.floor(x/sX);
        int y1_ = (int)Math.floor(y/sY);
        int x2_ = (x1_ < w-1 ? x1_+1 : x1_);
        int y2_ = (y1_ < h-1 ? y1_+1 : y1_);
        double dx = x1-x1_;
        double dy = y1-y1_;
        byte r = (byte)Math.round(
            (rgba[4*(y1_*w+x1_)+0]&0xFF)*(1.0-dx)*(1.0-dy)+(rgba[4*(y1_*w+x2_)+0]&0xFF)*dx*(1.0-dy)+
            (rgba[4*(y2_*w+x1_)+0]&0xFF)*(1.0-dx)*dy+(rgba[4*(y2_*w+x2_)+0]&0xFF)*dx*dy);
        byte g = (byte)Math.round(
            (rgba[4*(y1_*w+x1_)+1]&0xFF)*(1.0-dx)*(1.0-dy)+(rgba[4*(y1_*w+x2_)+1]&0xFF)*dx*(1.0-dy)+
            (rgba[4*(y2_*w+x1_)+1]&0xFF)*(1.0-dx)*dy+(rgba[4*(y2_*w+x2_)+1]&0xFF)*dx*dy);
        byte b = (byte)Math.round(
            (rgba[4*(y1_*w+x1_)+2]&0xFF)*(1.0-dx)*(1.0-dy)+(rgba[4*(y1_*w+x2_)+2]&0xFF)*dx*(1.0-dy)+
            (rgba[4*(y2_*w+x1_)+2]&0xFF)*(1.0-dx)*dy+(rgba[4*(y2_*w+x2_)+2]&0xFF)*dx*dy);
        rgba2[4*(y*W+x)+0] = r;
        rgba2[4*(y*W+x)+1] = g;
        rgba2[4*(y*W+x)+2] = b;
        rgba2[4*(y*W+x)+3] = (byte)0xFF;
      }
    }
    return rgba2;
  }

  /**
   * The same bilinear mapping as resampleBilinearRgba, applied to one byte per pixel, for soft
   * masks.
   */
  private static byte[] resampleBilinearGray(byte[] rgba, int w, int h, int W, int H) {
    byte[] rgba2 = new byte[W*H];
    double sX = W/(double)w;
    double sY = H/(double)h;
    for (int y=0; y<H; y++) {
      for (int x=0; x<W; x++) {
        double x1 = x/sX;
        double y1 = y/sY;
        int x1_ = (int)Math.floor(x/sX);
        int y1_ = (int)Math.floor(y/sY);
        int x2_ = (x1_ < w-1 ? x1_+1 : x1_);
        int y2_ = (y1_ < h-1 ? y1_+1 : y1_);
        double dx = x1-x1_;
        double dy = y1-y1_;
        byte g = (byte)Math.round(
            (rgba[y1_*w+x1_]&0xFF)*(1.0-dx)*(1.0-dy)+(rgba[y1_*w+x2_]&0xFF)*dx*(1.0-dy)+
            (rgba[y2_*w+x1_]&0xFF)*(1.0-dx)*dy+(rgba[y2_*w+x2_]&0xFF)*dx*dy);
        rgba2[y*W+x] = g;
      }
    }
    return rgba2;
  }

  /**
   * Reads the four neighbouring bits from packed rows of (w+7)/8 bytes, treats each as 0 or 255,
   * and blends them bilinearly. For example, dx = 0.25 between a 0 bit and a 1 bit with dy = 0
   * gives 63.75, rounded to 64.
   */
  private static byte[] resampleBilinear1Bit(byte[] rgba, int w, int h, int W, int H) {
    byte[] rgba2 = new byte[W*H];
    double sX = W/(double)w;
    double sY = H/(double)h;
    int n = (w+7)/8;
    for (int y=0; y<H; y++) {
      for (int x=0; x<W; x++) {
        double x1 = x/sX;
        double y1 = y/sY;
        int x1_ = (int)Math.floor(x/sX);
        int y1_ = (int)Math.floor(y/sY);
        int x2_ = (x1_ < w-1 ? x1_+1 : x1_);
        int y2_ = (y1_ < h-1 ? y1_+1 : y1_);
        double dx = x1-x1_;
        double dy = y1-y1_;
        // read values
        int g11 = (((rgba[y1_*n+x1_/8]>>(7 - (x1_ % 8)))&0x1)*0xFF);
        int g12 = (((rgba[y1_*n+x2_/8]>>(7 - (x2_ % 8)))&0x1)*0xFF);
        int g21 = (((rgba[y2_*n+x1_/8]>>(7 - (x1_ % 8)))&0x1)*0xFF);
        int g22 = (((rgba[y2_*n+x2_/8]>>(7 - (x2_ % 8)))&0x1)*0xFF);
        // calculate down-sampling
        byte g = (byte)Math.round(g11*(1.0-dx)*(1.0-dy)+g12*dx*(1.0-dy)+
            g21*(1.0-dx)*dy+
            g22*dx*dy);
        rgba2[y*W+x] = g;
      }
    }
    return rgba2;
  }
}
