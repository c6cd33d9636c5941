/*
 * Declares how household members are stored, in two styles. Blocking sync calls read raw rows
 * since a version, merge server rows and delete a user's members. RxJava Single calls for the
 * screens list, look up, add, edit, reorder and remove members from books, and map between member
 * names and member objects.
 */
package com.lormevio.accounting.service;

import android.content.Context;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.util.Optional;
import io.reactivex.Single;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * The members of a user's household, with the sync rows.
 */
public interface MemberService {

    List<Member.Raw> queryRawMembersSince(Context context, String currentUserId, long version) throws SQLException;

    boolean mergeMembers(Context context, Iterator<Member.Raw> rawIterator, String userId, long fromVersion, long toVersion);

    int deleteMembersByUser(Context context, String currentUserId) throws SQLException;

    Single<List<Member>> queryMembers(Context context, String currentUserId);

    Single<List<Member>> queryEnabledMembers(Context context, String currentUserId);

    Single<Optional<Member>> queryMemberById(Context context, String memberId);

    /**
     * Takes a list of books, so one call removes the member from several books at once.
     */
    Single<Integer> removeMemberFromBooks(Context context, Member member, List<BooksType> booksTypes);

    Single<Integer> addMember(Context context, Member member);

    Single<Integer> updateMember(Context context, Member member);

    Single<Integer> updateMemberOrders(Context context, List<Member> members);

    Single<String[]> queryMemberNames(Context context, String userId);

    Single<List<Member>> queryMembersByNames(Context context, String userId, String booksId, String[] names);
}
