// Stand-in for the maker's zave download request: which issue to fetch, from where, and its task info.
package com.ralvavan.utils.zave;

import com.ralvavan.tasks.TaskInfo;

public class DownloadRequest {

    private final String _issueId;
    private final String _zaveUrl;
    private final ZaveDownloadManager.ZaveType _type;
    private final TaskInfo _taskInfo;

    private DownloadRequest(Builder builder) {
        _issueId = builder._issueId;
        _zaveUrl = builder._zaveUrl;
        _type = builder._type;
        _taskInfo = builder._taskInfo;
    }

    public String getIssueId() {
        return _issueId;
    }

    public String getZaveUrl() {
        return _zaveUrl;
    }

    public ZaveDownloadManager.ZaveType getType() {
        return _type;
    }

    public TaskInfo getTaskInfo() {
        return _taskInfo;
    }

    public static class Builder {
        private final String _issueId;
        private final String _zaveUrl;
        private final ZaveDownloadManager.ZaveType _type;
        private TaskInfo _taskInfo;

        public Builder(String issueId, String zaveUrl, ZaveDownloadManager.ZaveType type) {
            _issueId = issueId;
            _zaveUrl = zaveUrl;
            _type = type;
        }

        public Builder setTaskInfo(TaskInfo taskInfo) {
            _taskInfo = taskInfo;
            return this;
        }

        public DownloadRequest build() {
            return new DownloadRequest(this);
        }
    }
}
