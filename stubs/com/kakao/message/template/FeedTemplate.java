// Stand-in for the Kakao SDK: a feed message, its content and its buttons.
package com.kakao.message.template;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class FeedTemplate {
    private final ContentObject content;
    private final List<ButtonObject> buttons;

    private FeedTemplate(Builder builder) {
        content = builder.content;
        buttons = new ArrayList<ButtonObject>(builder.buttons);
    }

    public static Builder newBuilder(ContentObject content) {
        return new Builder(content);
    }

    public JSONObject toJson() {
        try {
            JSONArray buttonArray = new JSONArray();
            for (ButtonObject button : buttons) {
                buttonArray.put(button.toJson());
            }
            return new JSONObject().put("object_type", "feed").put("content", content.toJson()).put("buttons", buttonArray);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Unlike the SDK's FeedTemplate.Builder, this one has no setSocial, so a feed here carries
     * only content and buttons.
     */
    public static class Builder {
        private final ContentObject content;
        private final List<ButtonObject> buttons = new ArrayList<ButtonObject>();

        Builder(ContentObject content) {
            this.content = content;
        }

        public Builder addButton(ButtonObject button) {
            buttons.add(button);
            return this;
        }

        public FeedTemplate build() {
            return new FeedTemplate(this);
        }
    }
}
