/*
 * Swipe handler for the member list. For a user who is not master it only refreshes the list. For
 * a master, a left swipe marks the member at index as checked, which makes MemberAdapter show its
 * delete button, and a right swipe unchecks it.
 */
package com.obdavex.smarttt;

import com.smart.kt.view.SwipeDirection;
import com.smart.kt.view.SwipeListener;

class MemberSwipeListener implements SwipeListener {

    final ActivityMemberList memberList;

    MemberSwipeListener(ActivityMemberList list) {
        memberList = list;
    }

    @Override
    public void onSwipe(SwipeDirection direction, int index) {
        // The refresh redraws from unchanged data, so rows never get checked here.
        if (!memberList.isMaster) {
            this.memberList.memberAdapter.notifyDataSetChanged();
            return;
        }

        Member member = this.memberList.memberAdapter.getItem(index);
        if (direction == SwipeDirection.LEFT) {
            member.checked = true;
            this.memberList.memberAdapter.notifyDataSetChanged();
        } else if (direction == SwipeDirection.RIGHT) {
            // A right swipe on an unchecked row changes nothing and does not refresh.
            if (member.checked) {
                member.checked = false;
                this.memberList.memberAdapter.notifyDataSetChanged();
            }
        }
    }

}
