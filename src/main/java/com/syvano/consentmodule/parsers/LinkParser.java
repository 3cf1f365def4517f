/*
 * Turns the link descriptions of a block into clickable URL spans over the matching words of its
 * text, logging a named event when a link is clicked.
 */
package com.syvano.consentmodule.parsers;

import app.consent.EventLogger;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import app.model.LinkSpan;
import app.model.ScanTask;

import format.TextFormatter;

import java.util.List;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class LinkParser extends TextFormatter {
  private final EventLogger eventLogger;

  public LinkParser(EventLogger eventLogger) {
    this.eventLogger = eventLogger;
  }

  @NonNull
  @Override
  public CharSequence format(@NonNull Context context, @NonNull ScanTask block,
                             @NonNull CharSequence text) {
    List<LinkSpan> links = block.getLinks();
    // With no links the input is returned as is, without copying it into a builder.
    if (links == null || links.size() == 0) {
      return text;
    }

    SpannableStringBuilder data = new SpannableStringBuilder(text);

    String rawText = text.toString();
    for (final LinkSpan link : links) {
      String linkText = link.getText();
      String url = link.getUrl();
      // Only the first occurrence is linked: in "Read the Privacy Policy" a link text of "Privacy
      // Policy" gives start 9 and end 23.
      int start = rawText.indexOf(linkText);

      if (start == -1 || TextUtils.isEmpty(url))
        continue;

      int end = linkText.length() + start;
      URLSpan urlSpan = new URLSpan(url) {
        @Override
        public void onClick(View view) {
          super.onClick(view);
          // super.onClick opens the URL first; the event is logged only when a logger was given
          // and the link names an event.
          if (eventLogger != null && !TextUtils.isEmpty(link.getEventName()))
            eventLogger.logEvent(link.getEventName());
        }
      };

      data.setSpan(urlSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    return data;
  }
}
