/*
 * Response type that adds a list of TaskOrder entries to BaseReponseResult; the list stays null
 * until set.
 */
package com.evbedor.anfang.result;

import com.evbedor.anfang.data.TaskOrder;

import java.util.List;

public class TaskOrderResult extends BaseReponseResult {

    private List<TaskOrder> taskOrderList;

    public List<TaskOrder> getTaskOrderList() {
        return taskOrderList;
    }

    public void setTaskOrderList(List<TaskOrder> taskOrderList) {
        this.taskOrderList = taskOrderList;
    }
}
