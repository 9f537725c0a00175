/*
 * Holds a named SQL text read from an element's name attribute and body text.
 */
package com.af.v4.system.common.expression.report.core;

import org.dom4j.Element;

public class Sql {
    public final String name;
    public final String text;

    public Sql(Element ele) {
        name = ele.attributeValue("name");
        text = ele.getText();
    }
}
