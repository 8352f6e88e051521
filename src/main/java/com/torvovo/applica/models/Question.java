package com.torvovo.applica.models;

import com.bignerdranch.expandablerecyclerview.model.Parent;

import java.util.List;

/**
 * A FAQ question, built locally from a CMS item; its answers are the expandable children.
 */
public class Question implements Parent<Answer> {
    private String title;
    private List<Answer> childrenList;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setChildrenList(List<Answer> childrenList) {
        this.childrenList = childrenList;
    }

    @Override
    public List<Answer> getChildList() {
        return childrenList;
    }

    @Override
    public boolean isInitiallyExpanded() {
        return false;
    }
}
