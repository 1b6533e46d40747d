// Stand-in for the maker's task description: what the download notification shows and opens.
package com.ralvavan.tasks;

import android.content.Intent;

public class TaskInfo {

    private final Intent _successIntent;
    private final int _smallIcon;
    private final int _color;

    private TaskInfo(Builder builder) {
        _successIntent = builder._successIntent;
        _smallIcon = builder._smallIcon;
        _color = builder._color;
    }

    public Intent getSuccessIntent() {
        return _successIntent;
    }

    public int getSmallIcon() {
        return _smallIcon;
    }

    public int getColor() {
        return _color;
    }

    public static class Builder {
        private Intent _successIntent;
        private int _smallIcon;
        private int _color;

        public Builder setSuccessIntent(Intent successIntent) {
            _successIntent = successIntent;
            return this;
        }

        public Builder setSmallIcon(int smallIcon) {
            _smallIcon = smallIcon;
            return this;
        }

        public Builder setColor(int color) {
            _color = color;
            return this;
        }

        public TaskInfo build() {
            return new TaskInfo(this);
        }
    }
}
