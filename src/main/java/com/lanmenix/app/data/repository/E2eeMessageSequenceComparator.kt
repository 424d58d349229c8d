/*
 * Orders E2EE message DTOs by ascending sequence value for sorting.
 */
package com.lanmenix.app.data.repository

import com.lanmenix.app.data.api.dto.E2eeMessageDto

class E2eeMessageSequenceComparator : Comparator<E2eeMessageDto> {
    override fun compare(a: E2eeMessageDto, b: E2eeMessageDto): Int = compareValues(a.sequence, b.sequence)
}
