/*
 * Shows the signed-in user's profile and lets them set a local nickname and avatar photo. The user
 * and the selected network are read from SecureTokenStorage on every recomposition. The nickname
 * and the avatar URI are kept in the private "lanmenix_profile" preferences, so they survive
 * restarts without any server round trip. Picking a photo saves its URI locally and, when a
 * network is selected, also sends the image through OrganizationRepository on the composition's
 * coroutine scope. Removing the photo clears only the local state and preference. The nickname is
 * edited in a dialog that works on a draft copy, so nothing is stored until Save is pressed.
 */
package com.lanmenix.app.ui.screens.profile

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material.icons.outlined.Security
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.lanmenix.app.R
import com.lanmenix.app.data.repository.OrganizationRepository
import com.lanmenix.app.data.secure.SecureTokenStorage
import com.lanmenix.app.i18n.localizedString
import com.lanmenix.app.ui.components.SectionHeader
import com.lanmenix.app.ui.components.SecureCard
import com.lanmenix.app.ui.components.StatusChip
import com.lanmenix.app.ui.theme.LanmenixBlue
import kotlinx.coroutines.launch
import kotlin.text.isBlank
import kotlin.text.take
import kotlin.text.trim

/**
 * The starting nickname is the stored "nickname", or else the username, or else "". The photo
 * picker does nothing when the user cancels, because the uri is null. Taking the persistable read
 * permission lets the stored URI be opened after a restart; if that fails, the error is ignored
 * and the URI is still saved. Upload errors are also swallowed, so the local avatar stays even
 * when the server call fails. The bitmap is decoded again only when avatar changes. An unreadable
 * stream or an undecodable image gives null, and the screen then shows the AccountCircle icon.
 */
@Composable fun ProfileScreen(contentPadding: PaddingValues, onOpenSettings:()->Unit){val ctx=LocalContext.current;val storage=remember{SecureTokenStorage(ctx)};val repo=remember{OrganizationRepository(ctx,storage)};val scope=rememberCoroutineScope();val user=storage.currentUser();val net=storage.selectedNetwork();val prefs=remember{ctx.getSharedPreferences("lanmenix_profile",Context.MODE_PRIVATE)};var nick by remember{mutableStateOf(prefs.getString("nickname",user?.username.orEmpty()).orEmpty())};var edit by remember{mutableStateOf(false)};var draft by remember{mutableStateOf(nick)};var avatar by remember{mutableStateOf(prefs.getString("avatar_uri",null))};val picker=rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()){uri->if(uri!=null){runCatching{ctx.contentResolver.takePersistableUriPermission(uri,Intent.FLAG_GRANT_READ_URI_PERMISSION)};avatar=uri.toString();prefs.edit().putString("avatar_uri",avatar).apply();if(net!=null)scope.launch{runCatching{repo.uploadProfileAvatar(net.serverUrl,uri,ctx.contentResolver.getType(uri),ctx.cacheDir)}}}};val bmp=remember(avatar){avatar?.let{runCatching{ctx.contentResolver.openInputStream(Uri.parse(it))?.use{input->BitmapFactory.decodeStream(input)}}.getOrNull()}};Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(contentPadding).padding(20.dp),verticalArrangement=Arrangement.spacedBy(16.dp)){SectionHeader(localizedString(R.string.profile),localizedString(R.string.profile_subtitle));Row(verticalAlignment=Alignment.CenterVertically){Box(Modifier.size(84.dp).clip(CircleShape).background(MaterialTheme.colorScheme.surfaceVariant),contentAlignment=Alignment.Center){if(bmp!=null)Image(bitmap=bmp.asImageBitmap(),contentDescription=null,contentScale=ContentScale.Crop,modifier=Modifier.fillMaxSize())else Icon(Icons.Outlined.AccountCircle,null,Modifier.size(58.dp),tint=LanmenixBlue)};Spacer(Modifier.width(16.dp));Column(Modifier.weight(1f)){Text(if(nick.isBlank())(user?.username?:localizedString(R.string.not_available)) else nick,style=MaterialTheme.typography.titleLarge);Text(user?.department?:net?.organizationName.orEmpty(),color=MaterialTheme.colorScheme.onSurfaceVariant);StatusChip(localizedString(R.string.account_active),true)}};Row(horizontalArrangement=Arrangement.spacedBy(8.dp)){OutlinedButton(onClick={picker.launch(arrayOf("image/*"))}){Text(localizedString(R.string.change_photo))};if(avatar!=null)TextButton(onClick={avatar=null;prefs.edit().remove("avatar_uri").apply()}){Text(localizedString(R.string.remove_photo))}};SecureCard(icon=Icons.Outlined.Badge,title=localizedString(R.string.nickname),subtitle=nick,onClick={draft=nick;edit=true});SecureCard(icon=Icons.Outlined.PersonOutline,title=localizedString(R.string.account_details),subtitle="${localizedString(R.string.username_label,user?.username?:localizedString(R.string.not_available))}");SecureCard(icon=Icons.Outlined.Security,title=localizedString(R.string.network_membership),subtitle="${net?.networkName.orEmpty()}\n${net?.serverUrl.orEmpty()}",trailing={StatusChip("TLS",net?.tls==true)});SecureCard(icon=Icons.Outlined.Settings,title=localizedString(R.string.settings),subtitle=localizedString(R.string.profile_settings_subtitle),onClick=onOpenSettings)};if(edit)AlertDialog(onDismissRequest={edit=false},title={Text(localizedString(R.string.nickname))},text={OutlinedTextField(draft,{draft=it.take(40)},label={Text(localizedString(R.string.nickname))},singleLine=true)},confirmButton={TextButton(onClick={nick=draft.trim();prefs.edit().putString("nickname",nick).apply();edit=false}){Text(localizedString(R.string.save))}},dismissButton={TextButton(onClick={edit=false}){Text(localizedString(R.string.cancel))}})}
