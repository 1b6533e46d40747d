// Stand-in for the maker's reader model: the quiz (learning-record) server settings handed to the reader.
package com.ralvavan.dp.reader.model.layoutelements.quizz;

import java.io.Serializable;

public class QuizzConnectionData implements Serializable {

    private String _endPoint;
    private String _userName;
    private String _password;
    private String _actorName;
    private String _actorMail;
    private String _appId;

    public String getEndPoint() {
        return _endPoint;
    }

    public void setEndPoint(String endPoint) {
        _endPoint = endPoint;
    }

    public String getUserName() {
        return _userName;
    }

    public void setUserName(String userName) {
        _userName = userName;
    }

    public String getPassword() {
        return _password;
    }

    public void setPassword(String password) {
        _password = password;
    }

    public String getActorName() {
        return _actorName;
    }

    public void setActorName(String actorName) {
        _actorName = actorName;
    }

    public String getActorMail() {
        return _actorMail;
    }

    public void setActorMail(String actorMail) {
        _actorMail = actorMail;
    }

    public void setAppId(String appId) {
        _appId = appId;
    }
}
