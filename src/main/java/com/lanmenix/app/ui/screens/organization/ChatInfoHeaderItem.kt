/*
 * Renders the header row of a chat info list: the avatar, the capitalized chat type with role and
 * E2EE chips, and a camera button for managers. All data is captured at construction, and the
 * instance is then called like a function from a lazy list item. The picked image is handled by
 * whatever callback the launcher was registered with, not here.
 */
package com.lanmenix.app.ui.screens.organization

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanmenix.app.data.api.dto.ChatDetailsDto
import com.lanmenix.app.data.repository.OrganizationRepository
import com.lanmenix.app.ui.components.ChatAvatar
import com.lanmenix.app.ui.components.StatusChip

class ChatInfoHeaderItem(
    private val repository: OrganizationRepository,
    private val baseUrl: String,
    private val chatId: String,
    private val info: ChatDetailsDto,
    private val manager: Boolean,
    private val avatarPicker: ManagedActivityResultLauncher<String, Uri?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The avatar size is fixed at 72dp, and the fifth argument is true only when the
            // details carry an avatarUpdatedAt value.
            ChatAvatar(
                repository,
                baseUrl,
                chatId,
                info.type,
                info.avatarUpdatedAt != null,
                72.dp
            )
            Spacer(Modifier.width(16.dp))
            // weight(1f) gives the text column all the width left after the avatar and the
            // optional button, so the button stays at the right edge.
            Column(modifier = Modifier.weight(1f)) {
                // Only the first character is upper-cased, so "group" becomes "Group", and an
                // empty type stays empty.
                Text(info.type.replaceFirstChar { it.uppercase() })
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A null role is shown as "reader".
                    StatusChip(info.role ?: "reader")
                    StatusChip("E2EE")
                }
            }
            // Only managers may change the chat avatar
            if (manager) IconButton({ avatarPicker.launch("image/*") }) {
                Icon(Icons.Default.PhotoCamera, null)
            }
        }
    }
}
