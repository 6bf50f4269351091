package com.evnotor.pdf4java.render.compositing;

import com.evnotor.pdf4java.graphics.PDFBlendMode;

/// One entry of a RenderingContext's state stack (a q, a form or a group): its clip, blend mode
/// and the name it was pushed under.
class GroupState
{
    ClipState clip;
    PDFBlendMode blendMode = PDFBlendMode.NORMAL;
    String groupName;

    GroupState()
    {
    }

    /// A copy whose clip can change without touching the source's.
    GroupState(GroupState source)
    {
        clip = new ClipState(source.clip);
        blendMode = source.blendMode;
        groupName = source.groupName;
    }
}
