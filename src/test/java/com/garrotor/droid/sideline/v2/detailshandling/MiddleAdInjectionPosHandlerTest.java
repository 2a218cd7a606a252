package com.garrotor.droid.sideline.v2.detailshandling;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MiddleAdInjectionPosHandlerTest {

    private static String paragraphs(int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) {
            b.append("<p>Paragraph ").append(i).append(" of the story, with some words in it.</p>");
        }
        return b.toString();
    }

    @Test
    public void longBodyGetsPositionAfterAParagraphShortBodyNone() {
        String body = paragraphs(10);
        int pos = new MiddleAdInjectionPosHandler(body).getInjectionPositionForPercentage(50);
        assertTrue(body.substring(0, pos).endsWith("</p>"));
        assertTrue(Math.abs(pos - body.length() / 2) < body.length() / 10);

        assertEquals(-1, new MiddleAdInjectionPosHandler(paragraphs(2)).getInjectionPositionForPercentage(50));
    }

    @Test
    public void positionInsideLinkMovesPastItAndWindowNearEndStaysInBody() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            b.append("word ");
        }
        String body = b.toString() + "<a href=\"x\">a long link text that covers the middle</a>" + b;
        int pos = new MiddleAdInjectionPosHandler(body).getInjectionPositionForPercentage(50);
        assertTrue(body.substring(0, pos).endsWith("</a>"));

        String plain = b.toString() + b + b;
        int end = new MiddleAdInjectionPosHandler(plain).getInjectionPositionForPercentage(95);
        assertTrue(end > plain.length() * 8 / 10 && end <= plain.length());
    }
}
