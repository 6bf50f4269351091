/*
 * Turns a PDF encoding name, written with its leading slash, into a PDFSystemCmap by matching the
 * exact string. Most names go to a builder class of their own in this package. Three names go
 * instead to PDFSystemCmap.loadPredefinedCmap, and any name not listed raises
 * PDFNotImplementedException. The class has no fields, so calls share no state and need no order.
 */
package com.evnotor.pdf4java.core.cmaps;

import com.evnotor.pdf4java.core.encodings.PDFCmap;
import com.evnotor.pdf4java.core.encodings.PDFCmapFactory;
import com.evnotor.pdf4java.core.encodings.PDFSystemCmap;
import com.evnotor.pdf4java.core.exceptions.PDFNotImplementedException;

public class PDFSystemCmapFactory implements PDFCmapFactory {
    /**
     * Matching is exact and case-sensitive, and it needs the slash, so "GBK-EUC-H" without it
     * falls to the default case. A null name makes the String switch throw NullPointerException
     * before any case is tried.
     */
    public PDFCmap getCmap(String encodingName) {
        // Every matched case assigns this before breaking, and the default case throws, so null
        // comes back only if a builder itself returns null.
        PDFSystemCmap toReturn = null;
        switch (encodingName) {
            case "/GBK-EUC-H":
                toReturn = GbkEucHCmapBuilder.buildGbkEucCmap();
                break;
            // GBKp-EUC-H differs from GBK-EUC-H at 0x20-0x7E, and the -V names have vertical codes of
            // their own: these are read whole from the Adobe resources.
            case "/GBKp-EUC-H":
            case "/GBK2K-V":
            case "/90ms-RKSJ-V":
                // substring(1) drops the leading slash, so "/GBK2K-V" is passed on as "GBK2K-V".
                // Adding another name here works only if it matches, slash aside, a resource that
                // loadPredefinedCmap can find.
                toReturn = PDFSystemCmap.loadPredefinedCmap(encodingName.substring(1));
                break;
            case "/GBK2K-H":
                toReturn = Gbk2kHCmap.build();
                break;
            case "/90ms-RKSJ-H":
                toReturn = Ms90RksjCmap.build();
                break;
            case "/90msp-RKSJ-H":
                toReturn = Ms90pRksjHCmap.build();
                break;
            case "/KSCms-UHC-H":
                toReturn = KscmsUhcHCmap.build();
                break;
            case "/UniKS-UCS2-H":
                toReturn = UniKsUcs2HCmapBuilder.build();
                break;
            case "/UniKS-UTF16-H":
                toReturn = UniKsUtf16HCmapBuilder.buildCmap();
                break;
            case "/UniGB-UCS2-H":
                toReturn = UniGbUcs2HCmap.build();
                break;
            case "/UniGB-UCS2-V":
                toReturn = UniGbUcs2VCmap.build();
                break;
            case "/UniGB-UTF16-H":
                toReturn = UniGbUtf16Cmaps.build();
                break;
            case "/UniCNS-UCS2-H":
                toReturn = UniCnsUcs2CmapBuilder.createUniCnsUcs2HCmap();
                break;
            case "/UniCNS-UTF16-H":
                toReturn = UniCnsUtf16HCmapBuilder.createUniCnsUtf16H();
                break;
            case "/Adobe-GB1-UCS2":
                toReturn = AdobeGb1Ucs2CmapProvider.buildAdobeGb1Ucs2();
                break;
            case "/83pv-RKSJ-H":
                toReturn = MacRksjCmapBuilder.buildCmap();
                break;
            case "/KSC-EUC-H":
                toReturn = KscEucHCmaps.build();
                break;
            case "/KSCpc-EUC-H":
                toReturn = KscpcEucHCmaps.build();
                break;
            case "/UniJIS-UTF16-H":
                toReturn = UniJisUtf16HCmapBuilder.buildCmap();
                break;
            case "/UniJIS-UCS2-H":
                toReturn = UniJisUcs2HCmap.build();
                break;
            case "/UniJIS-UCS2-V":
                toReturn = UniJisUcs2VCmapProvider.buildUniJisUcs2V();
                break;
            case "/UniJIS-UCS2-HW-H":
                toReturn = UniJisUcs2HwHCmap.build();
                break;
            // Both names lead to the same builder, so a request for /Adobe-Japan2-UCS2 gets the
            // map that buildAdobeJapan1Ucs2 returns. Callers cannot tell from the result which of
            // the two names was asked for.
            case "/Adobe-Japan1-UCS2":
            case "/Adobe-Japan2-UCS2":
                toReturn = Japan1Ucs2Cmaps.buildAdobeJapan1Ucs2();
                break;
            case "/Adobe-CNS1-UCS2":
                toReturn = AdobeCns1Ucs2Cmap.build();
                break;
            case "/Adobe-Korea1-UCS2":
                toReturn = AdobeKorea1Ucs2Cmap.build();
                break;
            case "/ETen-B5-V":
                toReturn = EtenB5VCmap.build();
                break;
            case "/ETen-B5-H":
                toReturn = EtenB5CmapFactory.createEtenB5H();
                break;
            // Names with no case of their own stop here and do not fall back to a related map, so
            // a -V name that is not listed does not get its -H form. To support a new encoding, a
            // case must be added above.
            default:
                throw new PDFNotImplementedException("Encoding " + encodingName + " is not supported.");
        }
        return toReturn;
    }
}
