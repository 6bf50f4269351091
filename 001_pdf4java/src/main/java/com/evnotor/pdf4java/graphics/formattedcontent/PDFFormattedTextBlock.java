package com.evnotor.pdf4java.graphics.formattedcontent;

import com.evnotor.pdf4java.core.internal.utility.Utils;
import com.evnotor.pdf4java.core.io.Stream;
import com.evnotor.pdf4java.graphics.PDFBrush;
import com.evnotor.pdf4java.graphics.colors.PDFRgbColor;
import com.evnotor.pdf4java.graphics.fonts.PDFFont;
import com.evnotor.pdf4java.graphics.fonts.PDFStandardFont;
import com.evnotor.pdf4java.graphics.fonts.PDFStandardFontFace;
import com.evnotor.pdf4java.graphics.formattedcontent.internal.PDFFormattedActionBlock;
import com.evnotor.pdf4java.graphics.text.internal.PDFTextInfo;
import com.evnotor.pdf4java.graphics.text.PDFTextDirection;
import com.evnotor.pdf4java.graphics.text.PDFTextType;
import com.evnotor.pdf4java.internal.contentstream.ContentStreamOperators;

import java.util.ArrayList;

public class PDFFormattedTextBlock extends PDFFormattedBlock
{
	private double flexibleWidth;

	private ArrayList<PDFTextInfo> textInfo;

	protected String text;

	public String getText()
	{
		return text;
	}

	public void setText(String value)
	{
		this.text = value != null ? value : "";
	}

	private PDFFont font;

	public PDFFont getFont()
	{
		return font;
	}

	public void setFont(PDFFont value) throws IllegalArgumentException
	{
		if (value == null)
			throw new IllegalArgumentException("Font");
		font = value;
	}

	private PDFBrush textColor;

	public PDFBrush getTextColor()
	{
		return textColor;
	}

	public void setTextColor(PDFBrush value)
	{
		textColor = value;
	}

	private PDFBrush backgroundColor;

	public PDFBrush getBackgroundColor()
	{
		return backgroundColor;
	}

	public void setBackgroundColor(PDFBrush value)
	{
		backgroundColor = value;
	}

	/**
	 * Gets/Sets the vertical distance of the background position from the text baseline.
	 */
	private double backgroundBaselineOffset;

	public double getBackgroundBaselineOffset()
	{
		return backgroundBaselineOffset;
	}

	public void setBackgroundBaselineOffset(double value)
	{
		backgroundBaselineOffset = value;
	}

	private ArrayList<PDFFormattedTextBlock> superscript;

	public ArrayList<PDFFormattedTextBlock> getSuperscript()
	{
		return superscript;
	}

	private ArrayList<PDFFormattedTextBlock> subscript;

	public ArrayList<PDFFormattedTextBlock> getSubscript()
	{
		return subscript;
	}

	@Override
	public double getHeight()
	{
		return font != null ? font.getHeight() : 0;
	}

	@Override
	public double getAbsoluteHeight()
	{
		return font != null ? font.getAbsoluteHeight() : 0;
	}

	@Override
	public double getWidth()
	{
		double width = 0;

		if (textInfo == null)
		{
			if (font != null && text != null)
				width = font.measureString(text);
		}
		else
		{
			// NEWLINE chunks add no width.
			for (int j = 0; j < textInfo.size(); j++)
				if (textInfo.get(j).getTextType() != PDFTextType.NEWLINE)
				{
					width += textInfo.get(j).getWidth(true);
				}
		}

		// Add extra width for superscript/subscript
		width += Math.max(getSuperscriptWidth(), getSubscriptWidth());

		return width;
	}

	/**
	 * Gets the width of the superscript part of the text block (if any).
	 */
	public double getSuperscriptWidth()
	{
		double width = 0;
		for (int j = 0; j < superscript.size(); j++)
			width += superscript.get(j).getWidth();
		return width;
	}

	/**
	 * Gets the vertical offset of superscript block inside the text block.
	 */
	public double getSuperscriptVerticalOffset()
	{
		double maxHeight = 0;
		for (int j = 0; j < superscript.size(); j++)
		{
			maxHeight = Math.max(superscript.get(j).getAbsoluteHeight(), maxHeight);
		}
		// Example: an absolute height of 10 with a tallest superscript of 6 gives 10 - 3.9 = 6.1.
		return getAbsoluteHeight() - maxHeight * 0.65;
	}

	/**
	 * Gets the width of the subscript part of the text block (if any).
	 */
	public double getSubscriptWidth()
	{
		double width = 0;
		for (int j = 0; j < subscript.size(); j++)
			width += subscript.get(j).getWidth();
		return width;
	}

	/**
	 * Gets the vertical offset of subscript block inside the text block.
	 */
	public double getSubscriptVerticalOffset()
	{
		double maxHeight = 0;
		for (int j = 0; j < subscript.size(); j++)
		{
			maxHeight = Math.max(subscript.get(j).getAbsoluteHeight(), maxHeight);
		}
		// Negative, so the subscript sits below the baseline. Example: a tallest subscript of 6
		// gives -1.8.
		return -maxHeight * 0.3;
	}

	@Override
	public double getFlexibleWidth()
	{
		return flexibleWidth;
	}

	@Override
	public void setFlexibleWidth(double value)
	{
		flexibleWidth = value;
	}

	/**
	 * Gets if the text can be resized if a fixed width is defined for the container.
	 */
	@Override
	public boolean getHasFlexibleWidth()
	{
		// Flexible size is only possible if text contains one or more spaces
		for (int i = 0; i < text.length(); i++)
		{
			if (text.charAt(i) == ' ')
				return true;
		}

		return false;
	}

	/**
	 * Gets/Sets information used to render a text containing both RTL and LTR based scripts (eg. Latin + Arabic/Hebrew).
	 */
	public ArrayList<PDFTextInfo> getTextInfo()
	{
		return textInfo;
	}

	public void setTextInfo(ArrayList<PDFTextInfo> value)
	{
		textInfo = value;
	}

	/**
	 * Creates a new formatted text block with empty text.
	 */
	public PDFFormattedTextBlock()
	{
		this("");
	}

	public PDFFormattedTextBlock(String text)
	{
		// Text is never null: both this constructor and setText map null to "".
		this.text = text != null ? text : "";

		// Create default font and colors
		font = new PDFStandardFont(PDFStandardFontFace.HELVETICA, 10);
		textColor = new PDFBrush(PDFRgbColor.BLACK);

		superscript = new ArrayList<PDFFormattedTextBlock>();
		subscript = new ArrayList<PDFFormattedTextBlock>();
	}

	public PDFFormattedTextBlock(String text, PDFFont font)
	{
		this.text = text != null ? text : "";
		// A null font is accepted here, unlike in setFont. getHeight and getAbsoluteHeight then
		// return 0.
		this.font = font;

		// Create default colors
		textColor = new PDFBrush(PDFRgbColor.BLACK);

		superscript = new ArrayList<PDFFormattedTextBlock>();
		subscript = new ArrayList<PDFFormattedTextBlock>();
	}

	public PDFFormattedTextBlock(PDFFormattedTextBlock block)
	{
		// The font, brushes, action and child blocks are shared, not copied. textInfo and
		// flexibleWidth are not carried over, so the copy has no textInfo.
		text = block.getText();
		font = block.getFont();
		textColor = block.getTextColor();
		backgroundColor = block.getBackgroundColor();
		backgroundBaselineOffset = block.backgroundBaselineOffset;
		action = block.getAction();
		setStructureElement(block.getStructureElement());

		// New lists let extractBlock and split clear the copy's superscript/subscript without
		// touching this block's lists.
		superscript = new ArrayList<PDFFormattedTextBlock>();
		superscript.addAll(block.getSuperscript());
		subscript = new ArrayList<PDFFormattedTextBlock>();
		subscript.addAll(block.getSubscript());
	}

	@Override
	public String toString()
	{
		return text;
	}

	/**
	 * Extracts a substring into a new block (keeping all other block properties).
	 * This method strips any superscript/subscript definition.
	 */
	public PDFFormattedTextBlock extractBlock(int startPos, int length)
	{
		PDFFormattedTextBlock newBlock = new PDFFormattedTextBlock(this);
		// substring throws when startPos or startPos + length is outside the text.
		newBlock.setText(getText().substring(startPos, startPos + length));

		// Strip any superscript/subscript block
		newBlock.getSuperscript().clear();
		newBlock.getSubscript().clear();

		return newBlock;
	}

	/**
	 * Splits the block into 2 blocks based on a maximum allowed width.
	 * Returns the block alone if it fits, or { null, this } if splitting is not possible.
	 * The first split block has any superscript/subscript definition stripped.
	 */
	public PDFFormattedTextBlock[] split(double maxWidth)
	{
		PDFFormattedTextBlock[] newBlock = null;
		double width = 0;
		int charsExtracted = 0;

		if (textInfo == null && font != null && text != null)
		{
			// Extract as many characters as possible using the given width
			for (int i = 0; i < text.length(); i++)
			{
				double charWidth = font.measureString(String.valueOf(text.charAt(i)));
				if (width + charWidth <= maxWidth)
				{
					width += charWidth;
					charsExtracted++;
				}
				else
				{
					break;
				}
			}

			// Example: with maxWidth 12 and characters 5 wide each, two characters fit and the
			// third would reach 15. Each character is measured on its own. charsExtracted may be
			// 0, which gives block1 empty text.
			if (charsExtracted < text.length())
			{
				// Not all characters were extracted => split text at extracted point
				PDFFormattedTextBlock block1 = new PDFFormattedTextBlock(this);
				block1.setText(getText().substring(0, charsExtracted));

				// Strip any superscript/subscript block
				block1.getSuperscript().clear();
				block1.getSubscript().clear();

				// block2 holds the end of the text, so it keeps the superscript/subscript.
				PDFFormattedTextBlock block2 = new PDFFormattedTextBlock(this);
				block2.setText(getText().substring(charsExtracted));

				newBlock = new PDFFormattedTextBlock[] { block1, block2 };
			}
			else
			{
				// All characters were extracted => width is enough to contain the text
				newBlock = new PDFFormattedTextBlock[] { this };
			}
		}

		// Reached when textInfo is set or there is no font. Callers receive { null, this } to mean
		// the block could not be split.
		if (newBlock == null)
		{
			newBlock = new PDFFormattedTextBlock[] { null, this };
		}

		return newBlock;
	}

	/**
	 * Splits a block into multiple blocks based on the text spaces position.
	 * This method preserves any superscript/subscript definition but does not modify the source block.
	 */
	public ArrayList<PDFFormattedTextBlock> split()
	{
		ArrayList<PDFFormattedTextBlock> blocks = new ArrayList<PDFFormattedTextBlock>();
		int nextWordPos = 0;
		int lastWordPos = -1;

		// Clean up text
		String cleanedUpText = text.replace("\r", "").replace("\t", " ");

		// Create a temp text block used for slicing original one
		PDFFormattedTextBlock tempBlock = extractBlock(0, getText().length());
		// The text is replaced after extraction because removing '\r' changes the length. All
		// later indices refer to cleanedUpText.
		tempBlock.setText(cleanedUpText);

		// Find and add everything up to the last summand (and remember the position)
		char[] delimiters = { ' ', '\n' };
		// The loop ends only after the branch where no delimiter remains, which sets lastWordPos
		// to nextWordPos. The else branch always leaves nextWordPos one past lastWordPos. Example:
		// "ab  cd\nef" yields "ab  ", "cd\n" and "ef". Trailing spaces stay with their word, and a
		// newline right after a word stays in it.
		while (nextWordPos != lastWordPos)
		{
			lastWordPos = Utils.stringIndexOfAny(cleanedUpText, nextWordPos, delimiters);

			PDFFormattedTextBlock newBlock = null;
			if (lastWordPos == -1)
			{
				// Use remaining characters
				newBlock = tempBlock.extractBlock(nextWordPos, cleanedUpText.length() - nextWordPos);
				lastWordPos = nextWordPos;
			}
			else
			{
				// Use text up to the next word, including word delimiters
				while (lastWordPos < cleanedUpText.length() && cleanedUpText.charAt(lastWordPos) == ' ')
					lastWordPos++;

				if (lastWordPos >= cleanedUpText.length() || cleanedUpText.charAt(lastWordPos) != '\n') // A following '\n' stays in this word
					lastWordPos--;

				newBlock = tempBlock.extractBlock(nextWordPos, lastWordPos - nextWordPos + 1);
				nextWordPos = lastWordPos + 1;
			}

			// Add single summand to list (if it is not empty)
			if (!newBlock.getText().isEmpty())
				blocks.add(newBlock);
		}

		// Copy any superscript/subscript to the last text block
		if (!blocks.isEmpty())
		{
			// Superscript/subscript follows the end of the text, so it goes to the last word only.
			blocks.get(blocks.size() - 1).getSuperscript().addAll(superscript);
			blocks.get(blocks.size() - 1).getSubscript().addAll(subscript);
		}

		return blocks;
	}

	/**
	 * Trims start empty characters from the block.
	 */
	public void trimStartSpaces(char[] spaces)
	{
		// The spaces set applies only to the first text info. The text itself is stripped by
		// Utils.
		text = Utils.stringStripLeading(text);

		if (textInfo != null && !textInfo.isEmpty())
			textInfo.get(0).trimStart(spaces);
	}

	/**
	 * Trims end empty characters from the block.
	 */
	public void trimEndSpaces(char[] spaces)
	{
		text = Utils.stringStripTrailing(text);

		if (textInfo != null && !textInfo.isEmpty())
		{
			// Removes every trailing word-space chunk, not just one.
			while (!textInfo.isEmpty() && textInfo.get(textInfo.size() - 1).isWordSpace())
				textInfo.remove(textInfo.size() - 1);
		}
	}

	/**
	 * Rebuilds block text from its TextInfo (only for RTL blocks).
	 */
	public void updateTextFromTextInfo(PDFTextDirection baseDirection)
	{
		// Nothing changes for LTR base direction or when textInfo is null.
		if (textInfo != null && baseDirection == PDFTextDirection.RIGHT_TO_LEFT)
		{
			ArrayList<String> newTextArray = new ArrayList<String>();
			PDFTextInfo prevTT = null;
			int RTLPartsEndPos = -1;

			// Walks from last to first, so RTL parts come out reversed. A run of consecutive LTR
			// parts is inserted at the position of the run's first part, keeping its own order.
			// Example: [R1, L1, L2, R2] becomes R2 L1 L2 R1.
			for (int i = textInfo.size() - 1; i >= 0; i--)
			{
				if (textInfo.get(i).getDirection() == PDFTextDirection.RIGHT_TO_LEFT)
				{
					newTextArray.add(textInfo.get(i).getText());
				}
				else
				{
					if (prevTT != null && prevTT.getDirection() != PDFTextDirection.RIGHT_TO_LEFT)
					{
						// Keep consecutive LTR parts in their original order
						newTextArray.add(RTLPartsEndPos, textInfo.get(i).getText());
					}
					else
					{
						// Add LTR part to list
						newTextArray.add(textInfo.get(i).getText());
						RTLPartsEndPos = newTextArray.size() - 1;
					}
				}

				prevTT = textInfo.get(i);
			}

			// Recreate text string from reordered TextInfo
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < newTextArray.size(); i++)
			{
				sb.append(newTextArray.get(i));
			}
			text = sb.toString();
		}
	}

	/**
	 * Splits a block into multiple blocks based on the text spaces position.
	 * This method preserves any superscript/subscript definition but does not modify the source block.
	 */
	public ArrayList<PDFFormattedTextBlock> splitAndShape(PDFTextDirection baseDirection)
	{
		ArrayList<PDFFormattedTextBlock> blocks = new ArrayList<PDFFormattedTextBlock>();
		int nextWordPos = 0;
		int lastWordPos = -1;

		// Clean up text
		String cleanedUpText = text.replace("\r", "").replace("\t", " ");

		// Create a temp text block used for slicing original one
		PDFFormattedTextBlock tempBlock = extractBlock(0, getText().length());
		tempBlock.setText(cleanedUpText);

		// Find and add everything up to the last summand (and remember the position)
		char[] delimiters = { ' ', '\n' };
		while (nextWordPos != lastWordPos)
		{
			lastWordPos = Utils.stringIndexOfAny(cleanedUpText, nextWordPos, delimiters);

			PDFFormattedTextBlock newBlock = null;
			if (lastWordPos == -1)
			{
				// Use remaining characters
				newBlock = tempBlock.extractBlock(nextWordPos, cleanedUpText.length() - nextWordPos);
				lastWordPos = nextWordPos;
			}
			else
			{
				// Use chunk text up to the next word, including word delimiters
				while (lastWordPos < cleanedUpText.length() && cleanedUpText.charAt(lastWordPos) == ' ')
					lastWordPos++;

				if (lastWordPos >= cleanedUpText.length() || cleanedUpText.charAt(lastWordPos) != '\n') // A following '\n' stays in this word
					lastWordPos--;

				newBlock = tempBlock.extractBlock(nextWordPos, lastWordPos - nextWordPos + 1);
				nextWordPos = lastWordPos + 1;
			}

			// Add single summand to list (if it is not empty)
			if (newBlock.getText().length() > 0)
				blocks.add(newBlock);
		}

		if (!blocks.isEmpty())
		{
			// Copy any superscript to the last text block
			for (int j = 0; j < superscript.size(); j++)
				blocks.get(blocks.size() - 1).getSuperscript().add(superscript.get(j));

			// Copy any subscript to the last text block
			for (int j = 0; j < subscript.size(); j++)
				blocks.get(blocks.size() - 1).getSubscript().add(subscript.get(j));
		}

		return blocks;
	}

	/**
	 * Checks if the format of the current block is the same of the provided one.
	 */
	@Override
	public boolean isFormatMatch(PDFFormattedBlock b)
	{
		PDFFormattedTextBlock textBlock = b instanceof PDFFormattedTextBlock ? (PDFFormattedTextBlock)b : null;
		boolean formatMatched = false;

		// Fonts, brushes and actions are compared by reference. A block carrying a superscript or
		// subscript never matches, on either side.
		if (textBlock != null)
			formatMatched = font == textBlock.getFont() && textColor == textBlock.getTextColor()
					&& backgroundColor == textBlock.getBackgroundColor() && action == textBlock.getAction()
					&& superscript.isEmpty() && subscript.isEmpty() && textBlock.superscript.isEmpty()
					&& textBlock.subscript.isEmpty();

		// This check runs after the field comparison and overrides any match.
		if (b instanceof PDFFormattedActionBlock)
			formatMatched = false;

		return formatMatched;
	}

	/**
	 * Merges another block to this one.
	 */
	@Override
	public void mergeBlock(PDFFormattedBlock b)
	{
		PDFFormattedTextBlock textBlock = b instanceof PDFFormattedTextBlock ? (PDFFormattedTextBlock)b : null;

		if (textBlock != null)
		{
			// textInfo is merged only when both blocks have it. Otherwise only the text is
			// concatenated.
			if (textInfo != null && textBlock.textInfo != null)
				textInfo.addAll(textBlock.textInfo);
			text += textBlock.getText();
			superscript.addAll(textBlock.superscript);
			subscript.addAll(textBlock.subscript);
		}
	}

	/**
	 * Writes formatted block to the provided content stream.
	 * Returns true if the block was written from its text info; otherwise false.
	 */
	@Override
	public boolean writeBlock(Stream contentStream, byte[] prevFontKey,
			byte[] prevColorKey, double textLineWidth)
	{
		if (textInfo == null)
		{
			byte[] textBytes = null;
			// A positive textLineWidth requests justification to that width. A width of zero or
			// less writes the text as is.
			if (textLineWidth > 0)
				textBytes = font.convertStringJustified(text, textLineWidth, font.getIsKerningAvailable());
			else
				textBytes = font.convertString(text, font.getIsKerningAvailable());

			// Write the text bytes to the content stream
			ContentStreamOperators.writeTextArray(contentStream, textBytes);
			return false;
		}
		else
		{
			double additionalSpacePerWord = 0; // Used for justified text
			int startIndex = 0;
			int endIndex = textInfo.size() - 1;

			if (textLineWidth > 0)
			{
				double totalWordSpaces = 0;
				double lineWidth = 0;

				// Compute word spaces and line width for justification
				for (int j = startIndex; j <= endIndex; j++)
				{
					if (textInfo.get(j).getTextType() != PDFTextType.NEWLINE)
					{
						if (textInfo.get(j).isWordSpace())
							totalWordSpaces++;
						lineWidth += textInfo.get(j).getWidth(true);
					}
				}

				if (totalWordSpaces > 0)
				{
					// Example: a target of 200 with measured chunks of 180 and 4 word spaces gives
					// 5 extra units after each space. Only word-space chunks count, and NEWLINE
					// chunks are left out of the width.
					additionalSpacePerWord = (textLineWidth - lineWidth) / totalWordSpaces;
					// Zeroing stops each chunk from justifying itself again. With no word spaces
					// the original width is still passed to every chunk.
					textLineWidth = 0; // Ensures that no more justification is applied but word spacing
				}
			}

			// Write each chunk to the content stream
			for (int j = startIndex; j <= endIndex; j++)
			{
				// Write chunk (if it is not a NewLine type)
				if (textInfo.get(j).getTextType() != PDFTextType.NEWLINE)
				{
					// A chunk that reports false has not moved the text position itself, so it is
					// advanced here by the chunk width.
					if (!textInfo.get(j).write(contentStream, prevFontKey, prevColorKey,
							textLineWidth))
					{
						// Move past the chunk width
						ContentStreamOperators.moveText(contentStream, textInfo.get(j).getWidth(true), 0);
					}

					// Add space if it matches a word boundary
					if (textInfo.get(j).isWordSpace() && additionalSpacePerWord > 0)
						ContentStreamOperators.moveText(contentStream, additionalSpacePerWord, 0);
				}
			}
			return true;
		}
	}
}
