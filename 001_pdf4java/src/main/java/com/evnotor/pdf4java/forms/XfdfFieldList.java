package com.evnotor.pdf4java.forms;

import java.util.ArrayList;

/// The fields of XFDF data.
public class XfdfFieldList extends ArrayList<XfdfField>
{
}
